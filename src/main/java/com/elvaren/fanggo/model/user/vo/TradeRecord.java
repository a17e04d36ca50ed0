/*
 * Holds one wallet transaction from JSON as code strings and turns those codes into display text
 * and a signed, formatted amount. trade_type, detail_type and is_owner are compared against string
 * codes. Unknown or empty codes fall back to an empty description, a generic type name or an
 * unknown detail name. getShowPrice uses PageHelp to format the amount.
 */
package com.elvaren.fanggo.model.user.vo;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.PageHelp;

import org.json.JSONObject;

public class TradeRecord {
    public String trade_type;
    public String detail_type;
    public String user_price;
    public String qid;
    public String create_time;
    public String is_owner;

    public TradeRecord(JSONObject json) {
        this.trade_type = json.optString("trade_type");
        this.detail_type = json.optString("detail_type");
        this.user_price = json.optString("user_price");
        this.qid = json.optString("qid");
        this.create_time = json.optString("create_time");
        this.is_owner = json.optString("is_owner");
    }

    /**
     * Picks text from detail_type codes 1 to 7, and for codes 1, 2, 4 and 5 also from trade_type,
     * where trade_type 1 selects the first text. Code 2 with trade_type 1 also looks at is_owner:
     * 1 or 2 each pick their own text, and any other value picks the generic paid-view text. Code
     * 2 with any other trade_type falls through to an empty string.
     */
    public String getTradeDesc() {
        if (!Misc.isEmpty(this.detail_type)) {
            if ("1".equalsIgnoreCase(this.detail_type)) {
                if ("1".equalsIgnoreCase(this.trade_type)) {
                    return "悬赏回答收入";
                } else {
                    return "悬赏回答支出";
                }
            } else if ("2".equalsIgnoreCase(this.detail_type)) {
                if ("1".equalsIgnoreCase(this.trade_type)) {
                    if ("1".equalsIgnoreCase(this.is_owner)) {
                        return "您的提问被付费查看";
                    } else if ("2".equalsIgnoreCase(this.is_owner)) {
                        return "您回答的问题被付费查看";
                    }
                    return "付费查看问题";
                }
            } else if ("3".equalsIgnoreCase(this.detail_type)) {
                return "赞赏";
            } else if ("4".equalsIgnoreCase(this.detail_type)) {
                if ("1".equalsIgnoreCase(this.trade_type)) {
                    return "回答收入";
                } else {
                    return "提问支出";
                }
            } else if ("5".equalsIgnoreCase(this.detail_type)) {
                if ("1".equalsIgnoreCase(this.trade_type)) {
                    return "提出的问题超时未被解答";
                } else {
                    return "超时未解答问题";
                }
            } else if ("6".equalsIgnoreCase(this.detail_type)) {
                return "退款";
            } else if ("7".equalsIgnoreCase(this.detail_type)) {
                return "提现";
            }
        }

        return "";
    }

    /**
     * Maps trade_type 1, 2 and 3 each to its own name. An empty or any other code gives the
     * generic name.
     */
    public String getTradeTypeName() {
        if (!Misc.isEmpty(this.trade_type)) {
            if ("1".equalsIgnoreCase(this.trade_type)) {
                return "收入";
            } else if ("2".equalsIgnoreCase(this.trade_type)) {
                return "支出";
            } else if ("3".equalsIgnoreCase(this.trade_type)) {
                return "提现";
            }
        }

        return "交易";
    }

    /**
     * Maps detail_type 1 to 7 without looking at trade_type or is_owner, so the text for a code
     * can differ from getTradeDesc's.
     */
    public String getDetailTypeName() {
        if (!Misc.isEmpty(this.detail_type)) {
            if ("1".equalsIgnoreCase(this.detail_type)) {
                return "悬赏提问支出";
            } else if ("2".equalsIgnoreCase(this.detail_type)) {
                return "您回答的问题被付费查看";
            } else if ("3".equalsIgnoreCase(this.detail_type)) {
                return "赞赏";
            } else if ("4".equalsIgnoreCase(this.detail_type)) {
                return "提问支出";
            } else if ("5".equalsIgnoreCase(this.detail_type)) {
                return "提出的问题超时未被解答";
            } else if ("6".equalsIgnoreCase(this.detail_type)) {
                return "退款";
            } else if ("7".equalsIgnoreCase(this.detail_type)) {
                return "提现";
            }
        }

        return "未知";
    }

    /**
     * Any non-empty trade_type other than 1, including 3, gets a minus sign. An empty trade_type
     * returns user_price raw, without PageHelp formatting.
     */
    public String getShowPrice() {
        if (!Misc.isEmpty(this.trade_type)) {
            if ("1".equalsIgnoreCase(this.trade_type)) {
                return "+"+ PageHelp.formatStringFee(this.user_price);
            } else {
                return "-"+ PageHelp.formatStringFee(this.user_price);
            }
        }
        return this.user_price;
    }

}
