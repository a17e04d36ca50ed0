/*
 * Screen where a user writes and submits an answer to one question, optionally with up to four
 * local pictures. onCreate reads the question id and starts ProcessQuesDetail; when that succeeds,
 * updatePageView fills in the price, deadline and text, restores a saved draft through AskService,
 * and lists the question's own pictures in a grid. m_ImgsSelected holds the attached file paths
 * and is shared by the picker, camera, delete and draft paths, and flushPicViews redraws the four
 * slots from it. Submitting runs ProcessUploadImgs, which fills m_PicVos and then chains
 * ProcessReplyQues; with no pictures, ProcessReplyQues runs directly.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.SharedElementCallback;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.imagewatch.PhotoBrowseActivity;
import com.elvaren.base.ui.myview.ListButtonDialog;
import com.elvaren.base.ui.myview.MyGridView;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.ask.AskService;
import com.elvaren.fanggo.model.ask.vo.QuesDetailVo;
import com.elvaren.fanggo.model.ask.vo.ReplyDemoVo;
import com.elvaren.fanggo.model.system.vo.PicVo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 回答出价 卖家回答
 */
public class QuesReplyActivity extends FragmentBaseActivity implements View.OnClickListener, AsyncImage.OnAsyncListener, ListButtonDialog.OnDialogItemClick, View.OnTouchListener, AdapterView.OnItemClickListener {
    /**
     * Compared case-insensitively against the "from" extra after a successful reply to pick which
     * result intent is set.
     */
    public static String FROM_QUES_DETAIL="ques_detail";
    public static String FROM_MY_ANSWER="my_answer";
    String m_From;
    /**
     * Request codes that onActivityResult uses to tell a picker result (multi-select) from a
     * camera capture.
     */
    private int RESCODE_PIC_SELECT=1001;
    private int REQUREST_FROM_CAMEAR=1002;

    /**
     * Dialog id passed to ListButtonDialog and matched against `which` in onDialogItemClick.
     */
    private int DIALGO_PIC_SELECT=10001;
    private int DIALGO_PAY=10002;

    private String m_ImageSelectUri;

    MyGridView m_AskPicListView;
    PicAdapter m_AskPicHolder;

    //报价 截至时间、问题、输入框
    TextView m_TxtPrice;
    TextView m_TxtDeadline;
    TextView m_TxtQuesContent;
    ClearEditText m_ReplyEdit;
    TextView m_TxtInputLimit;

    //添加图片按钮
    ImageView m_BtnAddPic;
    TextView m_BtnSubmit;
    TextView m_BtnSave;

    /**
     * Four fixed picture slots; slot one to four show entries 0 to 3 of m_ImgsSelected.
     */
    View m_LvImgOne;
    View m_LvImgTwo;
    View m_LvImgThree;
    View m_LvImgFour;

    ImageView m_ImgOne;
    ImageView m_ImgTwo;
    ImageView m_ImgThree;
    ImageView m_ImgFour;

    /**
     * Delete buttons for the slots; each passes its slot index to onImgDel.
     */
    View m_DelImgOne;
    View m_DelImgTwo;
    View m_DelImgThree;
    View m_DelImgFour;

    private LayoutInflater m_Inflater;
    AskService m_AskService;

    String m_QuesId;
    /**
     * Target file of the current camera capture, set in opCamera and read when the camera returns.
     */
    File m_FileImgSelected;
    /**
     * Local paths of attached pictures in display order. The picker, deletion and draft restore
     * replace the list as a whole, while a camera capture appends one path. It stays at four or
     * fewer because the picker is opened with a limit of 4 and the add button is hidden once four
     * are shown.
     */
    ArrayList<String> m_ImgsSelected=new ArrayList<String>(4);
    QuesDetailVo m_QuesDetail;

    /**
     * Upload results, one per path in m_ImgsSelected and in the same order; null means the reply
     * is sent without pictures.
     */
    List<PicVo> m_PicVos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_reply_ques);
        // m_DataSource comes from the base activity and supplies the question and answer service.
        this.m_AskService=m_DataSource.getService(AskService.class);
        initHead();
        initPageWidget();

        // Reads the intent extras "from" (caller page) and "quesId". An empty id closes the page
        // before any request is made.
        m_From=this.getIntent().getStringExtra("from");
        m_QuesId=this.getIntent().getStringExtra("quesId");
        if(Misc.isEmpty(m_QuesId)){
            showmsg("噢，糟糕，问题不见了");
            this.finish();
            return;
        }
        // The page fields and m_QuesDetail are filled only after this background load succeeds.
        new ProcessQuesDetail(this).execute();
    }

    protected void initHead() {
        this.initHeader("我的回答", true);
    }

    private void initPageWidget(){
        m_Inflater=this.getLayoutInflater();

        m_TxtPrice=(TextView)findViewById(R.id.tv_price);
        m_TxtDeadline=(TextView)findViewById(R.id.tv_deadline);
        m_TxtQuesContent=(TextView)findViewById(R.id.tv_ques_content);
        m_ReplyEdit=(ClearEditText)findViewById(R.id.edt_reply_content);
        // The touch listener lets the reply box scroll its own text while it sits inside a
        // scrolling parent.
        m_ReplyEdit.setOnTouchListener(this);
        m_TxtInputLimit=(TextView)findViewById(R.id.tv_input_limit);

        m_BtnAddPic=(ImageView)findViewById(R.id.img_add_pic);
        m_BtnAddPic.setOnClickListener(this);

        m_BtnSubmit=(TextView)findViewById(R.id.tv_submit);
        m_BtnSubmit.setOnClickListener(this);

        this.m_BtnSave=(TextView)this.findViewById(R.id.tv_save_demo);
        this.m_BtnSave.setOnClickListener(this);

        // Tapping a filled slot reopens the picker with the current selection, so the user can
        // change it there.
        this.m_LvImgOne=findViewById(R.id.img_select_one);
        this.m_LvImgOne.setOnClickListener(this);
        this.m_LvImgTwo=findViewById(R.id.img_select_two);
        this.m_LvImgTwo.setOnClickListener(this);
        this.m_LvImgThree=findViewById(R.id.img_select_three);
        this.m_LvImgThree.setOnClickListener(this);
        this.m_LvImgFour=findViewById(R.id.img_select_four);
        this.m_LvImgFour.setOnClickListener(this);

        this.m_ImgOne=(ImageView)this.findViewById(R.id.img_one);
        this.m_ImgTwo=(ImageView)this.findViewById(R.id.img_two);
        this.m_ImgThree=(ImageView)this.findViewById(R.id.img_three);
        this.m_ImgFour=(ImageView)this.findViewById(R.id.img_four);

        this.m_DelImgOne=findViewById(R.id.img_del_one);
        this.m_DelImgOne.setOnClickListener(this);
        this.m_DelImgTwo=findViewById(R.id.img_del_two);
        this.m_DelImgTwo.setOnClickListener(this);
        this.m_DelImgThree=findViewById(R.id.img_del_three);
        this.m_DelImgThree.setOnClickListener(this);
        this.m_DelImgFour=findViewById(R.id.img_del_four);
        this.m_DelImgFour.setOnClickListener(this);

        m_AskPicListView = (MyGridView) findViewById(R.id.gv_pd_ask_pic);
        m_AskPicListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The add button opens a two-button dialog. Button index 0 is camera and 1 is album, which
        // matches rscode in onDialogItemClick.
        if (v.getId() == R.id.img_add_pic ) {
            ListButtonDialog listDialog=new ListButtonDialog(this,DIALGO_PIC_SELECT);
            listDialog.setOnDialogItemClickListener(this);
            listDialog.addButton("拍照");
            listDialog.addButton("相册");
            listDialog.setCancelTxt("取消");
            listDialog.show();
        } else if(v.getId()==R.id.tv_btn_rule){
            this.goWebPage(ElvaRenApi.FANGGO_WENTI_XUZHI_URL);
        } else if(v==this.m_LvImgOne){
            // Opens the multi-select picker with a limit of 4 and the current paths preselected;
            // the result arrives in onActivityResult under RESCODE_PIC_SELECT.
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,this.m_ImgsSelected);
        } else if(v==this.m_LvImgTwo){
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,this.m_ImgsSelected);
        } else if(v==this.m_LvImgThree){
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,this.m_ImgsSelected);
        } else if(v==this.m_LvImgFour){
            ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,this.m_ImgsSelected);
        } else if(v==this.m_BtnSubmit){
            this.submitReply();
        } else if(v==this.m_BtnSave){
            this.saveReplyDemo();
        } else if(v==this.m_DelImgOne){
            // Each delete button removes the entry at its slot index.
            this.onImgDel(0);
        } else if(v==this.m_DelImgTwo){
            this.onImgDel(1);
        } else if(v==this.m_DelImgThree){
            this.onImgDel(2);
        } else if(v==this.m_DelImgFour){
            this.onImgDel(3);
        }
    }

    /**
     * Builds a new list without entry idx instead of removing in place. For example, [a,b,c] with
     * idx 1 gives [a,c], and the redraw moves c into slot two. An idx past the end returns an
     * unchanged copy.
     */
    private void onImgDel(int idx){
        ArrayList<String> imgs=new ArrayList<String>();
        for(int i=0;i<m_ImgsSelected.size();i++){
            if(i==idx){
                continue;
            }
            imgs.add(this.m_ImgsSelected.get(i));
        }
        m_ImgsSelected=imgs;
        this.flushPicViews();
    }

    /**
     * Opens the in-app web page with the given url and an empty "params" extra.
     */
    private void goWebPage(String url){
        Intent intent=new Intent(this, AskahouseWebActivity.class);
        intent.putExtra("webUrl",url);
        intent.putExtra("params","");
        this.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Picker result: when "select_result" is present it replaces the whole list. The slots are
        // redrawn whenever data came back.
        if(arg0==RESCODE_PIC_SELECT&&arg2!=null){
            ArrayList<String> imgSelected=arg2.getStringArrayListExtra("select_result");
            if(imgSelected!=null){
                this.m_ImgsSelected=imgSelected;
            }
            this.flushPicViews();
        } else if(arg0==this.REQUREST_FROM_CAMEAR) {
            if (arg1 != RESULT_OK) return;
            // 扫描图片路径到相册
            Uri uri = Uri.fromFile(this.m_FileImgSelected);
            String path = uri.getPath();
            this.m_ImgsSelected.add(path);
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scannerIntent.setData(uri);
            this.sendBroadcast(scannerIntent);
            this.flushPicViews();
        }
    }

    @Override
    public void onDialogItemClick(int which, int rscode) {
        // rscode is the tapped button index. Without camera permission a permission dialog is
        // shown; onRequestPermissionsResult then opens the camera once access is granted.
        if(which==this.DIALGO_PIC_SELECT){
            // 相机
            if (rscode == 0) {
                if(!hasPermissions(new String[]{"android.permission.CAMERA"})){
                    this.showCameraPermissionDialog();
                    return;
                }
                this.opCamera();
            }
            // 相册
            else if (1==rscode) {
                ImageSelectorUtils.openPhoto(this,RESCODE_PIC_SELECT,false,4,this.m_ImgsSelected);
            }
        }
    }

    //提交保存回答
    private void submitReply(){
        //检查值
        if(m_ReplyEdit.getText().length()<10){
            showmsg("亲，还没够10个字呢，回复得再详细点吧");
            return;
        }

        //上传图片
        if(this.m_ImgsSelected!=null&&this.m_ImgsSelected.size()>0){
            ProcessUploadImgs process=new ProcessUploadImgs(this);
            process.execute();
            return;
        }

        //提交回复
        m_PicVos=null;
        ProcessReplyQues process=new ProcessReplyQues(this);
        process.execute();
    }

    /**
     * Stores the current text and local picture paths as a draft for this question. updatePageView
     * later reads it back through tryGetReplyDemo with m_QuesId.
     */
    private void saveReplyDemo(){
        ReplyDemoVo demo=new ReplyDemoVo();
        demo.pics=this.m_ImgsSelected;
        demo.quesid=this.m_QuesDetail.qid;
        demo.content=this.m_ReplyEdit.getText().toString();
        this.m_AskService.saveReplyDemo(demo);
        this.showmsg("保存成功");
    }

    public void initData() {

    }

    public void updatePageView(){
        // The price arrives as a string and is parsed with Double.valueOf before it is formatted.
        this.m_TxtPrice.setText("咨询价格￥"+PageHelp.formatFee(Double.valueOf(this.m_QuesDetail.price)));
        this.m_TxtDeadline.setText("截止时间 "+this.m_QuesDetail.answer_expire_time);
        this.m_TxtQuesContent.setText(this.m_QuesDetail.content);

        //如果有回复，设置进去
        ReplyDemoVo demo=m_AskService.tryGetReplyDemo(this.m_QuesId);
        if(demo!=null){
            if(!Misc.isEmpty(demo.content)){
                this.m_ReplyEdit.setText(demo.content);
            }
            if(demo.pics!=null){
                this.m_ImgsSelected=demo.pics;
                this.flushPicViews();
            }
        }

        // The grid of question pictures is shown only when the question has at least one picture.
        if(this.m_QuesDetail.pic!=null&&this.m_QuesDetail.pic.size()>0){
            m_AskPicListView.setVisibility(View.VISIBLE);
            m_AskPicHolder = new PicAdapter();
            m_AskPicListView.setAdapter(m_AskPicHolder);
            m_AskPicHolder.setData(this.m_QuesDetail.pic);
        } else {
            m_AskPicListView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides all four slots, then shows slot n+1 when the list has more than n entries. The add
     * button shows while fewer than four are attached and hides at four. For example, with two
     * paths slots one and two appear and the add button stays. Glide loads each file with disk
     * caching off, so edited files at the same path are reloaded.
     */
    private void flushPicViews(){
        //默认全隐藏
        this.m_LvImgOne.setVisibility(View.GONE);
        this.m_LvImgThree.setVisibility(View.GONE);
        this.m_LvImgTwo.setVisibility(View.GONE);
        this.m_LvImgFour.setVisibility(View.GONE);

        if(this.m_ImgsSelected==null||this.m_ImgsSelected.size()==0){
            this.m_BtnAddPic.setVisibility(View.VISIBLE);
            return;
        }

        //少于最大数量可以继续添加
        if(this.m_ImgsSelected.size()<4){
            this.m_BtnAddPic.setVisibility(View.VISIBLE);
        }

        if(this.m_ImgsSelected.size()>0){
            Glide.with(this).load(new File(this.m_ImgsSelected.get(0)))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                    ).into(this.m_ImgOne);
            this.m_LvImgOne.setVisibility(View.VISIBLE);
        }
        if(this.m_ImgsSelected.size()>1){
            Glide.with(this).load(new File(this.m_ImgsSelected.get(1)))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                    )
                    .into(this.m_ImgTwo);

            this.m_LvImgTwo.setVisibility(View.VISIBLE);
        }

        if(this.m_ImgsSelected.size()>2){
            Glide.with(this).load(new File(this.m_ImgsSelected.get(2)))
                    .apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            ).into(this.m_ImgThree);

            this.m_LvImgThree.setVisibility(View.VISIBLE);
        }

        //等于4的时候，不显示按钮
        if(this.m_ImgsSelected.size()>3){
            Glide.with(this).load(new File(this.m_ImgsSelected.get(3)))
                    .apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            )
                    .into(this.m_ImgFour);
            this.m_LvImgFour.setVisibility(View.VISIBLE);

            this.m_BtnAddPic.setVisibility(View.GONE);
        }
    }

    /**
     * While the reply box can scroll, it asks the parent not to take the gesture, and releases
     * that on ACTION_UP. It returns false so the box still handles the touch itself.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 解决scrollView中嵌套EditText导致不能上下滚动的问题
        if (view == this.m_ReplyEdit && canVerticalScroll(this.m_ReplyEdit)) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }

    //解决scrollView中嵌套EditText导致不能上下滚动的问题
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        // A zero difference means the content exactly fills the box, so there is nothing to
        // scroll.
        if (scrollDifference == 0) {
            return false;
        }
        // Example: with content 500 high and 300 visible, the difference is 200, and scrollY 0
        // gives true because 0 < 199. When the content is shorter than the box, the difference is
        // negative and scrollY 0 gives false.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the photo browser at the tapped picture, using that item's image as the shared
        // transition element, then registers the exit callback for the return animation.
        if (parent == m_AskPicListView) {
            PicHolder holder = (PicHolder) view.getTag();
            PhotoBrowseActivity.startWithElement(this, this.m_QuesDetail.pic, position, holder.imgPic);
            this.setSharedElementCallback(this);
        }
    }

    /**
     * On return, onMapSharedElements maps "tansition_view" to the grid child at the "index" that
     * the browser sent back (0 when missing). The return animation then targets the picture the
     * user ended on, and mReenterState is cleared so the mapping applies once.
     */
    public void setSharedElementCallback(Activity activity) {
        ActivityCompat.setExitSharedElementCallback(activity, new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (mReenterState != null) {
                    int i = mReenterState.getInt("index", 0);
                    sharedElements.clear();
                    sharedElements.put("tansition_view", m_AskPicListView.getChildAt(i));
                    mReenterState = null;
                }
            }
        });
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Copies the returning extras so the shared-element callback can read "index".
        mReenterState = new Bundle(data.getExtras());
    }

    private Bundle mReenterState;

    /**
     * Same mapping as the single-argument version, but looks up the child in the given parent
     * view.
     */
    public void setSharedElementCallback(Activity activity, final ViewGroup parent) {
        ActivityCompat.setExitSharedElementCallback(activity, new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (mReenterState != null) {
                    int i = mReenterState.getInt("index", 0);
                    sharedElements.clear();
                    sharedElements.put("tansition_view", parent.getChildAt(i));
                    mReenterState = null;
                }
            }
        });
    }

    @Override
    public Bitmap asyncImage(Object... params) {
        try {
            Object obj = params[0];
            Bitmap bitmap = null;
            if (obj instanceof String) {
                InputStream in = new URL((String) obj).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            return bitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onloaded(Bitmap bitmap, Object... params) {
        // params follow the order PicHolder passes them, (url, imageView). The bitmap is cached
        // under the md5 of the URL, the same key that updatePdcView checks, so later rows reuse
        // it.
        ImageView imageView = (ImageView) params[1];
        Object obj = params[0];
        if (obj instanceof String) {
            String md5 = Misc.md5Hash((String) obj);
            if(bitmap!=null){
                this.putCache(md5, bitmap);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // RESCODE_CAM_REQUES: 相机权限请求码
        if(requestCode==RESCODE_CAM_REQUES){
            // A result of 0 equals PackageManager.PERMISSION_GRANTED. Other request codes go to
            // the base class.
            if(grantResults.length>0&&grantResults[0]==0){
                this.opCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void opCamera(){
        // The file is named by the current milliseconds plus ".jpg" in the app directory. Its URI
        // is passed as EXTRA_OUTPUT so the camera writes there and onActivityResult can add that
        // path.
        m_FileImgSelected = new File(getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(m_FileImgSelected);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        m_ImageSelectUri = uri.getPath();
        startActivityForResult(intent, REQUREST_FROM_CAMEAR);
    }

    /**
     * Holds a grid item's image view. It is stored as the item view's tag so that recycled views
     * reuse it.
     */
    class PicHolder {
        //问题图片
        ImageView imgPic;

        PicHolder(View itemView) {
            imgPic = (ImageView) itemView.findViewById(R.id.img_pic);
        }

        /**
         * 更新图片
         */
        public View updatePdcView(String url, View contentView) {
            // A cache hit sets the bitmap at once. A miss starts AsyncImage with the url and image
            // view, and its result comes back through asyncImage and onloaded.
            if (!Misc.isEmpty(url)) {
                String md5 = Misc.md5Hash(url);
                Bitmap bitmap = getCache(md5);
                if (bitmap != null) {
                    imgPic.setImageBitmap(bitmap);
                } else {
                    AsyncImage async = new AsyncImage(QuesReplyActivity.this, url, imgPic);
                    async.setListener(QuesReplyActivity.this);
                    async.execute();
                }
            }
            return contentView;
        }
    }

    private class PicAdapter extends BaseAdapter {
        private List<String> list = new ArrayList<String>();
        LayoutInflater inflater = getLayoutInflater();

        public void setData(List<String> data) {
            // A null list is ignored and the previous list kept. A non-null list is used as given
            // and the grid refreshes.
            if (data != null) {
                list = data;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String url = list.get(position);
            PicHolder holder;
            // Inflates item_pic_img only when there is no view to recycle; otherwise the holder
            // comes from the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pic_img, null);
                holder = new PicHolder(convertView);
            } else {
                holder = (PicHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            return holder.updatePdcView(url, convertView);
        }

    }

    /**
     * Loads the question details with a loading dialog. doInBackground reports whether details
     * arrived, onSuccess stores and renders them, and onFailure shows a message and closes the
     * page.
     */
    private class ProcessQuesDetail extends AbstractAsyncTask<String, Boolean>
    {
        private QuesDetailVo detail=null;

        public ProcessQuesDetail(Activity act) {
            super(act, "加载中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            //发送请求获取问题详细
            detail=m_AskService.getQuestionInfo(m_QuesId);
            return detail!=null;
        }

        @Override
        protected void onSuccess() {
          // Assigned on completion, before updatePageView reads it.
          m_QuesDetail=detail;
          updatePageView();
        }

        @Override
        protected void onFailure() {
            showmsg("问题信息跑火星去了~");
            finish();
        }
    }

    /**
     * Uploads each attached path one after another with the IMG_UPDATE_IDCARD category. It stops
     * at the first upload that returns null, and on success starts the reply task.
     */
    class ProcessUploadImgs extends AbstractAsyncTask<String, Boolean>
    {
        public ProcessUploadImgs(Activity act) {
            super(act, "请求中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            m_PicVos=new ArrayList<PicVo>(m_ImgsSelected.size());
            for(String imgPath : m_ImgsSelected){
                PicVo pic=m_SystemService.uploadImg(imgPath,ElvaRenApi.IMG_UPDATE_IDCARD);
                if(pic==null){
                    return false;
                }
                m_PicVos.add(pic);
            }
            // Because the loop returns early on a null upload, the sizes match whenever the loop
            // runs to the end.
            return m_PicVos.size()==m_ImgsSelected.size();
        }

        @Override
        protected void onSuccess() {
            new ProcessReplyQues(QuesReplyActivity.this).execute();
        }

        @Override
        protected void onFailure() {
            showmsg("图片上传失败");
        }
    }

    class ProcessReplyQues extends AbstractAsyncTask<String, Boolean>
    {
        ApiStatus replyRes;
        /**
         * The reply text is read when the task is built on the UI thread, so the background step
         * does not touch the EditText.
         */
        String replyTxt=m_ReplyEdit.getText().toString();

        public ProcessReplyQues(Activity activity) {
            super(activity, "提交中...", true, true);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // Sends the server-side pic value of each uploaded image, in attachment order.
            List<String> files=new ArrayList<String>(4);
            if(m_PicVos!=null){
                for(PicVo vo : m_PicVos){
                    files.add(vo.pic);
                }
            }

            //提交回复
            replyRes=m_AskService.answerQues(m_QuesId,this.replyTxt,files);

            // Any non-null status counts as delivered. A rejection from the server still reaches
            // onSuccess, where isSuccess false shows statusMsg.
            return replyRes!=null;
        }

        @Override
        protected void onSuccess() {
            if(replyRes.isSuccess()){
                showmsg("回答成功");
                // Sets an OK result with "change" true for the calling page (question detail or my
                // answers). An unknown origin just finishes the page.
                if(FROM_QUES_DETAIL.equalsIgnoreCase(m_From)){
                    //从问题详情进入时，回传结果通知刷新
                    Intent intent=new Intent(QuesReplyActivity.this, QuesDetailActivity.class);
                    intent.putExtra("change",true);
                    QuesReplyActivity.this.setResults(Activity.RESULT_OK, intent);
                } else if(FROM_MY_ANSWER.equalsIgnoreCase(m_From)){
                    //从我的回答进入时，回传结果通知刷新
                    Intent intent=new Intent(QuesReplyActivity.this, MyAnswerActivity.class);
                    intent.putExtra("change",true);
                    QuesReplyActivity.this.setResults(Activity.RESULT_OK, intent);
                } else {
                    QuesReplyActivity.this.finish();
                }
            } else {
                showmsg(replyRes.statusMsg);
            }
        }

        @Override
        protected void onFailure() {
            showmsg("回答信息提交失败");
        }
    }
}
