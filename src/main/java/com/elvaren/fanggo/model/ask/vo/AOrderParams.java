/*
 * Request fields for placing an order on a question, filled in by the caller.
 */
package com.elvaren.fanggo.model.ask.vo;

public class AOrderParams {
    public String user_token;
    public String qid;
    public int type;
    public double price;
}
