package backend;

import org.json.JSONObject;

/**
 * Orders and payment (contract §6.1-6.5). An order row in table "orders": order_id, user_token
 * (payer), type ("tip" here, "ask" from QuestionApi.addQuestion), qid, solver, price, paid.
 */
final class MoneyApi {

    private MoneyApi() {
    }

    static void register(Backend b) {
        // A tip order for an answer (type 4 is the only one the client sends).
        b.add("/orderApi/getOrderID", req -> {
            JSONObject me = req.me();
            double price = req.dec("price", 0);
            if (price <= 0) {
                return Backend.fail(2004, "金额不正确");
            }
            int qid = req.num("qid", 0);
            JSONObject q = req.store.question(qid);
            String solver = req.str("user_token") != null ? req.str("user_token") : q == null ? "" : q.optString("solver");
            String orderId = "o" + req.store.nextId();
            req.store.table("orders").add(new JSONObject().put("order_id", orderId)
                    .put("user_token", me.optString("user_token")).put("type", "tip").put("qid", qid)
                    .put("solver", solver).put("price", price).put("paid", false));
            return Backend.ok(new JSONObject().put("order_id", orderId).put("qid", qid)
                    .put("available_balance", Store.money(me.optDouble("available_balance", 0))));
        });

        // Pays an order from the payer's available balance and applies its effect.
        b.add("/orderApi/balancePay", req -> {
            JSONObject me = req.me();
            JSONObject order = order(req, me);
            if (order == null) {
                return Backend.fail(9002, "订单不存在");
            }
            if (order.optBoolean("paid")) {
                return Backend.fail(9999, "订单已支付");
            }
            Store store = req.store;
            double price = order.optDouble("price", 0);
            double balance = me.optDouble("available_balance", 0);
            if (balance < price) {
                return Backend.fail(2002, "余额不足");
            }
            int qid = order.optInt("qid");
            JSONObject q = store.question(qid);
            boolean tip = "tip".equals(order.optString("type"));
            me.put("available_balance", round(balance - price));
            store.trade(me.optString("user_token"), 2, tip ? 3 : q != null && q.optInt("is_reward") == 1 ? 1 : 4, price, qid, "1");
            order.put("paid", true);
            if (tip) {
                // 90 % to the answerer, frozen until settled
                JSONObject solver = store.user(order.optString("solver"));
                if (solver != null) {
                    solver.put("disable_balance", round(solver.optDouble("disable_balance", 0) + price * 0.9));
                    store.trade(solver.optString("user_token"), 1, 3, price * 0.9, qid, "2");
                }
            } else if (q != null && q.optInt("status") == 0) {
                q.put("status", 1);
                q.put(q.optInt("is_reward") == 1 ? "reward_expire_time" : "answer_expire_time",
                        Store.time(System.currentTimeMillis() + 72 * 3600 * 1000L));
                if (!q.optString("solver").isEmpty()) {
                    store.notify(q.optString("solver"), 1, "4", "您有新的提问", me.optString("nickname") + "向您提了一个问题", qid);
                }
            }
            return Backend.ok(null);
        });

        // No payment ever arrives from Alipay here: the order stays unpaid.
        b.add("/orderApi/getAlipayConfig", req -> {
            JSONObject me = req.me();
            JSONObject order = order(req, me);
            if (order == null) {
                return Backend.fail(9002, "订单不存在");
            }
            // The order string holds only the trade number, amount and subject, with no app id,
            // method, content block or sign, unlike the signed order string a merchant server
            // gives the Alipay SDK.
            return Backend.ok(new JSONObject().put("url", "")
                    .put("order_string", "out_trade_no=" + order.optString("order_id")
                            + "&total_amount=" + Store.money(order.optDouble("price", 0)) + "&subject=fanggo"));
        });

        // Likewise for WeChat Pay: parameters the SDK takes, no payment follows.
        b.add("/orderApi/getWxPayConfig", req -> {
            JSONObject me = req.me();
            JSONObject order = order(req, me);
            if (order == null) {
                return Backend.fail(9002, "订单不存在");
            }
            String id = order.optString("order_id");
            // The prepay id is the order id with "wx" in front and paySign is the hex hash code of
            // that order id, where WeChat Pay expects a prepay id it issued and a signature
            // computed over these fields with the merchant key.
            return Backend.ok(new JSONObject().put("order", new JSONObject().put("appid", "wx-stand-in")
                    .put("noncestr", Long.toHexString(System.nanoTime())).put("package", "Sign=WXPay")
                    .put("partnerid", "stand-in").put("prepayid", "wx" + id).put("signType", "MD5")
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("paySign", Integer.toHexString(id.hashCode()))));
        });

        b.add("/orderApi/getOrderStatus", req -> {
            JSONObject me = req.me();
            JSONObject order = order(req, me);
            if (order == null) {
                return Backend.fail(9002, "订单不存在");
            }
            JSONObject q = req.store.question(order.optInt("qid"));
            return Backend.ok(new JSONObject().put("qid", String.valueOf(order.optInt("qid")))
                    .put("status", q == null ? 0 : q.optInt("status")));
        });
    }

    /** The caller's order named by order_id, or null. */
    private static JSONObject order(Backend.Req req, JSONObject me) {
        JSONObject order = req.store.find("orders", "order_id", req.str("order_id"));
        return order != null && me.optString("user_token").equals(order.optString("user_token")) ? order : null;
    }

    private static double round(double yuan) {
        return Math.round(yuan * 100) / 100.0;
    }
}
