/*
 * Declares the question-and-answer operations. These cover asking and paying for questions and
 * listing and reading questions, answerers, topics, comments and evaluations. They also cover
 * liking and following, tag and filter lookups, news items with their comments, and saving or
 * fetching reply examples. Many calls return either an ApiStatus or a page object.
 */
package com.elvaren.fanggo.model.ask;

import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.model.ask.vo.AOrderParams;
import com.elvaren.fanggo.model.ask.vo.AddQuesResult;
import com.elvaren.fanggo.model.ask.vo.AliPayConfig;
import com.elvaren.fanggo.model.ask.vo.AnswererPage;
import com.elvaren.fanggo.model.ask.vo.CommentPage;
import com.elvaren.fanggo.model.ask.vo.EduDataPage;
import com.elvaren.fanggo.model.ask.vo.EvaluatePage;
import com.elvaren.fanggo.model.ask.vo.EvaluateParam;
import com.elvaren.fanggo.model.ask.vo.InfomationPage;
import com.elvaren.fanggo.model.ask.vo.InformationDetail;
import com.elvaren.fanggo.model.ask.vo.NewsComntPage;
import com.elvaren.fanggo.model.ask.vo.OrderStatus;
import com.elvaren.fanggo.model.ask.vo.QuesAParams;
import com.elvaren.fanggo.model.ask.vo.QuesDetailVo;
import com.elvaren.fanggo.model.ask.vo.QuesInfoPage;
import com.elvaren.fanggo.model.ask.vo.QuesLikeRes;
import com.elvaren.fanggo.model.ask.vo.QuesSParams;
import com.elvaren.fanggo.model.ask.vo.QuesTagPage;
import com.elvaren.fanggo.model.ask.vo.QuesTopicPage;
import com.elvaren.fanggo.model.ask.vo.RecommInfoPage;
import com.elvaren.fanggo.model.ask.vo.ReplyDemoVo;
import com.elvaren.fanggo.model.ask.vo.SwitchCondition;
import com.elvaren.fanggo.model.ask.vo.TopicDetail;
import com.elvaren.fanggo.model.ask.vo.WxPayConfig;
import com.elvaren.fanggo.model.user.vo.SAnswererParams;

import java.util.List;
import java.util.Map;

public interface AskService {
    /**
     * askOnlineQues and getOrderId both return an AddQuesResult; one is built from question
     * parameters and the other from order parameters.
     */
    AddQuesResult askOnlineQues(QuesAParams qp);
    QuesInfoPage getQuesList(QuesSParams qp);
    QuesInfoPage getRecommQuesList(QuesSParams qp);
    QuesDetailVo getQuestionInfo(String questionId);
    /**
     * The three per-user lists page by a user id and a page number, unlike the general lists,
     * which take a QuesSParams.
     */
    QuesInfoPage myAskList(String uid, int page);
    QuesInfoPage myFolllowQuesList(String uid, int page);
    QuesInfoPage mySolveList(String uid, int page);
    
    AnswererPage getAnswererList(SAnswererParams param);
    QuesTopicPage getQuesTopicList(String tagId, int page);
    EvaluatePage getEvaluatePage(String quesId, int page);
    CommentPage getCommentList(String quesId, String orderKey);
    
    TopicDetail getTopicDetail(String topicId);

    ApiStatus addComment(String pid, String content);

    /**
     * The like, follow and evaluate calls report only an ApiStatus, except likeQuestion, which
     * returns a QuesLikeRes.
     */
    ApiStatus likeComment(String cid, String quesId, int like);
    ApiStatus answerQues(String qid, String content, List<String> pics);
    ApiStatus evaluateQuestion(EvaluateParam param);
    
    ApiStatus followQuestion(String qid, int like);
    QuesLikeRes likeQuestion(String qid, int like);
    
    AddQuesResult getOrderId(AOrderParams aop);
    /**
     * The order status, the Alipay and WeChat Pay configs and the balance payment are each
     * requested by an order id string.
     */
    OrderStatus queryOrderStatus(String oid);
    AliPayConfig getAliPayConfig(String oid);
    WxPayConfig getWxPayConfig(String oid);
    ApiStatus payBalance(String oid);
    ApiStatus qiangdaQues(String quesId);
    ApiStatus applyRefundQues(String quesId, String reason);
    
    /**
     * Both tag lookups take a city code and return the same QuesTagPage type.
     */
    QuesTagPage getQuesTagList(String cityCode);
    QuesTagPage getQuesTagListCache(String cityCode);
    List<SwitchCondition> getQuesDefaultSwitch();
    Map<String, List<SwitchCondition>> getQuesSwitchConditions() ;
    
    InformationDetail getInfomationDetail(String newsId);
    InfomationPage getInfomationList(int page);
    InfomationPage getAdInfoPage(int page);
    EduDataPage getFlashNewsList(int page);
    
    /**
     * News comments are fetched whole by news id rather than by page, while liking one needs both
     * the news id and the comment id.
     */
    NewsComntPage getNewsComments(String newsId);
    ApiStatus addNewsComment(String id, String content);
    ApiStatus likeNewsComment(String newsId, String cid, int like);
    
    RecommInfoPage getRecommInfoList(String condition);
    
    // 保存答题示例
    void saveReplyDemo(ReplyDemoVo demo);
    
    // 尝试获取快速回复示例
    ReplyDemoVo tryGetReplyDemo(String quesId);
}
