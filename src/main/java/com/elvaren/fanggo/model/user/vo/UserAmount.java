/*
 * Holds the account's balance, income, expense, disabled and available amounts as strings read
 * from JSON. Missing keys become empty strings, and nothing here parses them as numbers.
 */
package com.elvaren.fanggo.model.user.vo;

import org.json.JSONObject;

public class UserAmount {
    public String balance;
    public String income;
    public String expense;
    public String disable_balance;
    public String available_balance;

    public UserAmount(JSONObject json) {
        this.balance = json.optString("balance");
        this.income = json.optString("income");
        this.expense = json.optString("expense");
        this.disable_balance = json.optString("disable_balance");
        this.available_balance = json.optString("available_balance");
    }
}
