/*
 * Declares the user-side operations of the app: mobile and WeChat login, logout, unread and
 * temporary message counts, marking messages read, paged message, following and wallet lists, push
 * token and client id upload, block lookup and unblock requests, answerer profiles and follow
 * toggles, feedback, mobile binding, withdrawal and the visiting card. Commands report through
 * ApiStatus, while queries return the value objects of the vo package, some of which carry an
 * ApiStatus of their own. Paged queries take a page number, except myMsgList, which takes a
 * message type and a recentId string. The void methods give the caller no result to check.
 */
package com.elvaren.fanggo.model.user;

import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.model.system.vo.TempMsgCount;
import com.elvaren.fanggo.model.user.vo.AnswererInfo;
import com.elvaren.fanggo.model.user.vo.AnswererParams;
import com.elvaren.fanggo.model.user.vo.BaseMsgPage;
import com.elvaren.fanggo.model.user.vo.BlockInfo;
import com.elvaren.fanggo.model.user.vo.FollowingPage;
import com.elvaren.fanggo.model.user.vo.VisitingCard;
import com.elvaren.fanggo.model.user.vo.VisitingCardParams;
import com.elvaren.fanggo.model.user.vo.WalletPageVo;
import com.elvaren.fanggo.model.user.vo.WithdrawParams;
import com.elvaren.fanggo.model.user.vo.WithdrawResult;

public interface UserService {

    // 注册/登录账号
    ApiStatus loginMobile(String tel, String verifyCode);

    // 注册微信账号
    ApiStatus loginWeChat(String code);

    // 退出登录
    ApiStatus logoutAccount();

    // 更新每个消息类型的未读消息数量
    void updateUnreadMsg();

    // 通过数据中心进行单独处理通知
    void noticeMsgChange(int type);

    // 标记消息已读
    ApiStatus readMsg(String[] ids, int proType);

    // 存储最后读取时间
    void markTmpMsgReaded();

    // 获取总消息临时消息计数
    TempMsgCount getTempMsgCount();

    // 获取我的消息列表
    BaseMsgPage myMsgList(int proType, String recentId);

    // 个推加载token
    void uploadGetuiToken();

    // 提交个推clientId
    void uploadGetuiClientId(String clientId);

    // 查询当前封禁信息
    BlockInfo getMyBlokInfo();

    // 申请解封
    ApiStatus unblockApply(String msg, String blockToken);

    // 获取达人信息
    AnswererInfo getAnswerInfo(String userToken);

    // 关注/取消关注
    ApiStatus followUser(String userToken, int isFollow);

    //申请达人
    ApiStatus applyAnswerer(AnswererParams params);

    //修改达人信息
    ApiStatus answererModifyInfo(AnswererParams params);

    //提交反馈
    ApiStatus feedback(String content);

    //我关注的人
    FollowingPage followingList(int page);

    //绑定手机号
    ApiStatus bindMobile(String mobile, String code);

    //获取我的钱包
    WalletPageVo myWallet(int page);

    //申请提现
    WithdrawResult applyWithdraw(WithdrawParams params);

    // 获取个人名片
    VisitingCard getVisitingCard(String token);

    // 设置名片
    ApiStatus setVisitingCard(VisitingCardParams params);

    // 刷新token
    void updateGetuiDeviceToken(String token);
}
