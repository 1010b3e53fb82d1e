// Backend stand-in for tests and the start (not the real server): orders, waybill actions, tracks, inquiries and quotes.
package stub;

import static stub.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

final class Waybills {
    static void routes() {
        on("GET /orders/plans", Waybills::plan);
        on("POST /codes", r -> {
            JsonObject me = r.me();
            planOf(me, r.s("orderNo")).addProperty("code", sendSms(s(me, "mobile")));
            return null;
        });
        on("POST /orders", Waybills::create);
        on("GET /orders", Waybills::list);
        on("GET /orders/{}", r -> order(visible(r)));
        on("GET /orders/{}/tracks", r -> {
            JsonObject o = visible(r);
            JsonArray ts = o.getAsJsonArray("tracks"), list = new JsonArray();
            for (int k = ts.size() - 1; k >= 0; k--) list.add(ts.get(k));
            return obj("list", list, "transList", o.get("transList"));
        });
        on("POST /orders/{}/distribution", r -> {
            JsonObject me = r.me(), o = act(r, r.id(0), 1, "派单");
            double hours = r.d("expireTime");
            if (hours <= 0) throw no("请输入提货时限");
            JsonObject driver = get("users", r.i("driverId"), "请选择司机");
            if (newest("fleet", f -> i(f, "companyId") == id(me) && i(f, "userId") == id(driver)).isEmpty()) {
                throw no("该司机不在您的车队中");
            }
            JsonObject car = get("cars", r.i("carId"), "请选择车辆");
            if (i(car, "userId") != id(me) && i(car, "userId") != id(driver)) throw no("该车辆不能派单");
            with(o, "status", 2, "driverId", id(driver), "car", Fleet.car(car, i(car, "userId") == id(me) ? 1 : 0));
            chosen(o);
            track(o, me, "已派单", "司机" + s(driver, "name") + "(" + s(driver, "mobile") + ")，车辆" + s(car, "number")
                    + "，请于" + fmt("yyyy-MM-dd HH:mm", now() + (long) (hours * 3600000)) + "前提货");
            message(id(driver), "新运单", "您有新的运单" + s(o, "orderNumber") + "待提货", id(o), "order");
            message(i(o, "ownerId"), "运单已派车", "运单" + s(o, "orderNumber") + "已派车，车辆" + s(car, "number"), id(o), "order");
            return order(o);
        });
        on("POST /orders/{}/pick", r -> {
            JsonObject o = act(r, r.id(0), 2, "提货");
            JsonArray pics = images(r.s("remarkImageId"));
            with(o, "status", 3, "isOnway", 1);
            if (i(o, "needVerifyCode") == 1) {
                o.addProperty("verifyCode", sendSms(s(o.getAsJsonObject("consignee"), "mobile")));
            }
            point(o, r);
            track(o, r.me(), "已提货", r.s("remark"), "remarkImages", pics);
            message(i(o, "ownerId"), "运单已提货", "运单" + s(o, "orderNumber") + "已提货，正在运输", id(o), "order");
            return order(o);
        });
        on("POST /unpicks", r -> {
            JsonObject o = act(r, r.i("orderId"), 3, "取消提货");
            with(o, "status", 2, "isOnway", 0).remove("verifyCode");
            track(o, r.me(), "取消提货", "");
            return order(o);
        });
        on("POST /orders/{}/exception", r -> {
            JsonObject me = r.me(), o = act(r, r.id(0), 3, "上报异常");
            JsonArray pics = images(r.s("remarkImageId"));
            if (r.s("remark").isEmpty() && pics == null) throw no("请填写异常说明");
            o.addProperty("isUnusual", 1);
            track(o, me, "上报异常", r.s("remark"), "remarkImages", pics);
            String text = "运单" + s(o, "orderNumber") + "上报异常：" + r.s("remark");
            message(i(o, "ownerId"), "运单异常", text, id(o), "order");
            if (i(o, "companyId") != id(me)) message(i(o, "companyId"), "运单异常", text, id(o), "order");
            return order(o);
        });
        on("POST /orders/{}/arrive", r -> {
            JsonObject o = act(r, r.id(0), 3, "确认送达");
            if (i(o, "needVerifyCode") == 1 && !r.s("validateCode").equals(s(o, "verifyCode"))) throw no("收货验证码错误");
            with(o, "status", 4, "isOnway", 0).remove("verifyCode");
            point(o, r);
            track(o, r.me(), "已送达", "");
            message(i(o, "ownerId"), "运单已送达", "运单" + s(o, "orderNumber") + "已送达", id(o), "order");
            message(i(o, "driverId"), "请上传回单", "运单" + s(o, "orderNumber") + "已送达，请上传回单", id(o), "orderReceipt");
            return order(o);
        });
        on("POST /orders/{}/receipt", r -> {
            JsonObject o = act(r, r.id(0), 4, "上传回单");
            double real = r.d("realWeight");
            if (real <= 0) throw no("请输入实际数量");
            JsonArray receipt = new JsonArray(), pics = images(r.s("remarkImageId"));
            receipt.add(image(id(get("images", r.i("receiptImageId"), "请上传回单照片"))));
            JsonObject price = o.getAsJsonObject("price");
            if (real != d(o, "weight") && d(price, "priceUnitPrice") > 0) {
                double total = money(d(price, "priceUnitPrice") * real);
                with(price, "totalPrice", total, "total_price", total, "price", total);
                o.addProperty("needOwnerComfirmPrice", 1);
            }
            with(o, "status", 5, "actuallWeight", real);
            track(o, r.me(), "已传回单", r.s("remark"), "receiptImages", receipt, "remarkImages", pics);
            message(i(o, "ownerId"), "回单已上传", "运单" + s(o, "orderNumber") + "回单已上传，实际数量" + real
                    + s(price, "unitText") + (i(o, "needOwnerComfirmPrice") == 1 ? "，请确认运费" : ""), id(o), "order");
            return order(o);
        });
        on("POST /orders/{}/price/comfirm", r -> {
            JsonObject me = r.me(), o = get("orders", r.id(0), "运单不存在");
            if (i(o, "ownerId") != id(me)) throw no("无权操作该运单");
            if (i(o, "needOwnerComfirmPrice") != 1) throw no("运费无需确认");
            o.addProperty("needOwnerComfirmPrice", 0);
            chosen(o);
            double total = d(o.getAsJsonObject("price"), "totalPrice");
            freeze(o, total);
            track(o, me, "已确认运费", "运费" + total + "元");
            message(i(o, "companyId"), "货主已确认运费", "运单" + s(o, "orderNumber") + "运费" + total + "元已确认", id(o), "order");
            return order(o);
        });
        on("POST /ordercancels", r -> {
            JsonObject me = r.me(), o = get("orders", r.i("orderId"), "运单不存在");
            if (i(o, "ownerId") != id(me) && i(o, "companyId") != id(me)) throw no("无权操作该运单");
            if (i(o, "status") > 1) throw no("运单已派车，不能取消");
            freeze(o, 0);
            t("orders").remove(o);
            for (JsonObject f : t("offers")) if (i(f, "orderId") == id(o)) with(f, "status", -1, "order", order(o));
            int other = i(o, "ownerId") == id(me) ? i(o, "companyId") : i(o, "ownerId");
            message(other, "运单已取消", "运单" + s(o, "orderNumber") + "已被" + nameOf(me) + "取消", 0, null);
            return null;
        });
        on("POST /splits", Waybills::split);
        on("GET /imports", r -> {
            int me = id(r.me());
            JsonArray a = new JsonArray();
            for (JsonObject o : newest("orders", o -> i(o, "companyId") == me && i(o, "status") == 0)) a.add(order(o));
            return obj("list", a);
        });
        on("PUT /oChecksAll", r -> {
            JsonObject me = r.me();
            List<JsonObject> l = new ArrayList<>();
            for (String oid : r.need("oids", "请选择审核的运单").split(",")) {
                JsonObject o = oid.trim().matches("\\d+") ? find("orders", Integer.parseInt(oid.trim())) : null;
                if (o == null || i(o, "companyId") != id(me) || i(o, "status") != 0) throw no("运单" + oid + "不能审核");
                l.add(o);
            }
            for (JsonObject o : l) {
                o.addProperty("status", 1);
                track(o, me, "已审核", "物流公司已确认运单");
                message(i(o, "ownerId"), "运单已确认", "运单" + s(o, "orderNumber") + "已由" + nameOf(me) + "确认", id(o), "order");
            }
            return null;
        });
        on("GET /onwayOrders/{}", r -> {
            int uid = r.id(0);
            List<JsonObject> l = newest("orders", o -> i(o, "driverId") == uid && i(o, "status") == 3);
            return obj("onwayOrderId", l.isEmpty() ? 0 : id(l.get(0)));
        });
        on("POST /transPath", r -> {
            JsonObject o = get("orders", r.i("orderId"), "运单不存在");
            if (i(o, "status") != 3) throw no("运单不在运输中");
            point(o, r);
            return null;
        });
        on("GET /goods", r -> r.page(open()));
        on("GET /gCenters", r -> r.page(open()));
        on("GET /inquirys", r -> {
            int me = id(r.me());
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject f : newest("offers", f -> i(f, "companyId") == me)) l.add(offer(f));
            return r.page(l);
        });
        on("PUT /inquirys/{}/quote", r -> {
            JsonObject f = get("offers", r.id(0), "询价不存在");
            if (i(f, "companyId") != id(r.me())) throw no("询价不存在");
            return quote(r, get("orders", i(f, "orderId"), "运单不存在"), f);
        });
        on("POST /quotes", r -> {
            JsonObject me = r.me(), o = get("orders", r.i("orderId"), "运单不存在");
            List<JsonObject> l = newest("offers", f -> i(f, "orderId") == id(o) && i(f, "companyId") == id(me));
            return quote(r, o, l.isEmpty() ? null : l.get(0));
        });
    }

    static boolean party(JsonObject o, int uid) {
        return i(o, "ownerId") == uid || i(o, "companyId") == uid || i(o, "driverId") == uid;
    }

    /** 输出的运单 (OrderBean): 货主、物流公司、司机按当前资料展开 */
    static JsonObject order(JsonObject o) {
        JsonObject j = o.deepCopy();
        j.remove("tracks");
        j.remove("transList");
        j.remove("verifyCode");
        return with(j, "goodsOwner", info(i(o, "ownerId")), "company", info(i(o, "companyId")),
                "driver", info(i(o, "driverId")));
    }

    private static JsonObject visible(Backend.Req r) {
        JsonObject o = get("orders", r.id(0), "运单不存在");
        if (!party(o, id(r.me()))) throw no("运单不存在");
        return o;
    }

    /** 承运方 (运单的司机或物流公司) 在指定状态下的操作 */
    private static JsonObject act(Backend.Req r, int orderId, int status, String what) {
        int me = id(r.me());
        JsonObject o = get("orders", orderId, "运单不存在");
        if (i(o, "driverId") != me && i(o, "companyId") != me) throw no("无权操作该运单");
        if (i(o, "status") != status) throw no("运单当前状态不能" + what);
        return o;
    }

    private static void track(JsonObject o, JsonObject by, String title, String remark, Object... kv) {
        JsonArray ts = o.getAsJsonArray("tracks");
        ts.add(with(obj("id", ts.size() + 1, "title", title, "remark", remark, "systemRemark", nameOf(by),
                "createTime", time(), "orderStatus", i(o, "status"), "type", i(o, "status")), kv));
    }

    private static void point(JsonObject o, Backend.Req r) {
        if (r.d("latitude") != 0 && r.d("longitude") != 0) {
            o.getAsJsonArray("transList").add(obj("latitude", r.d("latitude"), "longitude", r.d("longitude"),
                    "createTime", time()));
        }
    }

    /** remarkImageId: 上传图片 id 的 JSON 数组 */
    private static JsonArray images(String ids) {
        if (ids.isEmpty()) return null;
        JsonArray in, out = new JsonArray();
        try {
            in = JsonParser.parseString(ids).getAsJsonArray();
        } catch (RuntimeException e) {
            throw no("参数格式错误");
        }
        for (JsonElement e : in) out.add(image(id(get("images", e.getAsInt(), "图片不存在"))));
        return out;
    }

    private static double money(double x) {
        return Math.round(x * 100) / 100.0;
    }

    private static JsonObject priceOf(int id, int method, double unit, double total) {
        return obj("id", id, "priceMethod", method, "unitId", method, "unitText", UNITS[method], "priceUnit",
                method == 1 ? 1 : 0, "priceUnitPrice", unit, "totalPrice", total, "total_price", total, "price", total,
                "frozen", 0.0, "priceExtraTotal", 0.0);
    }

    /** 货主冻结运费调整到 amount, 记财务 */
    private static void freeze(JsonObject o, double amount) {
        JsonObject price = o.getAsJsonObject("price"), owner = find("users", i(o, "ownerId"));
        double diff = money(amount - d(price, "frozen"));
        if (diff == 0) return;
        price.addProperty("frozen", amount);
        with(owner, "balance", money(d(owner, "balance") - diff), "freezeBalance", money(d(owner, "freezeBalance") + diff));
        finance(id(owner), diff > 0 ? "运费冻结" : "运费解冻", "运单" + s(o, "orderNumber") + (diff > 0 ? "冻结" : "解冻")
                + "运费" + Math.abs(diff) + "元，可用余额" + d(owner, "balance") + "元");
    }

    /** 询价单: 协议线路按城市与计费方式定价, 给出运单号 */
    private static Object plan(Backend.Req r) {
        JsonObject me = r.me();
        JsonObject from = json(r.need("fromLocation", "请输入提货地")), to = json(r.need("toLocation", "请输入卸货地"));
        double qty = r.d("weight");
        int method = r.i("priceMethod");
        if (qty <= 0) throw no("货物数量须大于0");
        if (method < 1 || method > 6) throw no("请选择计费方式");
        double unit = 0, min = 0;
        for (JsonObject a : t("routes")) {
            JsonObject p = a.getAsJsonObject("price");
            if (i(a, "userId") == id(me) && i(p, "priceMethod") == method
                    && i(a.getAsJsonObject("fromLocation"), "cityId") == i(from, "cityId")
                    && i(a.getAsJsonObject("toLocation"), "cityId") == i(to, "cityId")) {
                unit = d(p, "priceUnitPrice");
                min = d(a, "minValue");
            }
        }
        double total = unit > 0 ? money(Math.max(unit * qty, min)) : 0;
        JsonObject plan = insert("plans", obj("userId", id(me), "priceMethod", method, "priceUnitPrice", unit,
                "total_price", total));
        String no = "WL" + fmt("yyyyMMdd", now()) + String.format("%04d", id(plan));
        plan.addProperty("orderNo", no);
        return obj("total_price", total, "orderNo", no);
    }

    private static JsonObject planOf(JsonObject me, String orderNo) {
        for (JsonObject p : t("plans")) if (s(p, "orderNo").equals(orderNo) && i(p, "userId") == id(me)) return p;
        throw no("运单号无效，请重新提交");
    }

    private static JsonObject contactOf(JsonObject me, int id, String msg) {
        JsonObject c = find("contacts", id);
        if (c == null || i(c, "userId") != id(me)) throw no(msg);
        return c;
    }

    /** 货主下单: 核对确认码, 派给已审核的物流公司 (待审核, 同时生成询价) */
    private static Object create(Backend.Req r) {
        JsonObject me = r.me(), plan = planOf(me, r.s("orderNo"));
        if (!plan.has("code")) throw no("请先获取确认码");
        if (!s(plan, "code").equals(r.s("code"))) throw no("确认码错误");
        JsonObject consignee = contactOf(me, r.i("consigneeId"), "请选择收货人");
        JsonObject pickup = contactOf(me, r.i("pickupContactId"), "请选择提货联系人");
        String goodsName = r.need("goodsName", "请输入货品名称"), goTime = r.need("goTime", "请输入装货时间");
        double weight = r.d("weight");
        if (weight <= 0) throw no("货物数量须大于0");
        JsonObject from = json(r.need("fromLocation", "请输入提货地")), to = json(r.need("toLocation", "请输入卸货地"));
        List<JsonObject> companies = newest("users", u -> i(u, "userType") == 3 && i(u, "isCheck") == 1);
        if (companies.isEmpty()) throw no("暂无可承运的物流公司");
        JsonObject company = companies.get(companies.size() - 1);
        int method = i(plan, "priceMethod");
        JsonObject o = insert("orders", obj("orderNumber", s(plan, "orderNo"), "status", 0, "ownerId", id(me),
                "companyId", id(company), "driverId", 0, "goodsName", goodsName, "weight", weight,
                "goodsWeight", r.s("weight"), "goTime", goTime, "toTime", r.s("toTime"), "remark", r.s("remark"),
                "fromLocation", from, "toLocation", to, "consigneeId", id(consignee), "pickupContactId", id(pickup),
                "consignee", Fleet.contact(consignee), "pickupContact", Fleet.contact(pickup),
                "inStoreId", r.i("inStoreId"), "outStoreId", r.i("outStoreId"), "isUnusual", 0, "needVerifyCode", 0,
                "needOwnerComfirmPrice", 0, "isOnway", 0, "actuallWeight", 0.0, "priceExtra", new JsonArray(),
                "priceExtraTotal", 0.0, "tracks", new JsonArray(), "transList", new JsonArray()));
        with(o, "viewId", id(o), "price", priceOf(id(o), method, d(plan, "priceUnitPrice"), d(plan, "total_price")));
        t("plans").remove(plan);
        track(o, me, "货主下单", r.s("remark"));
        offerFor(o, id(company));
        message(id(company), "新的询价", "运单" + s(o, "orderNumber") + "（" + goodsName + weight + UNITS[method]
                + "）待审核、报价", id(o), "quoteList");
        freeze(o, d(plan, "total_price"));
        return order(o);
    }

    /** 运单列表: 货主看自己的, 物流公司看派给它且已审核的, 司机看派给他的; 可按状态、起止地、装货日期筛选 */
    private static Object list(Backend.Req r) {
        JsonObject me = r.me();
        int uid = id(me), role = i(me, "userType");
        String go = r.s("goTime"), today = fmt("yyyy-MM-dd", now());
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : newest("orders", o -> role == 2 ? i(o, "ownerId") == uid
                : role == 3 ? i(o, "companyId") == uid && i(o, "status") >= 1 : i(o, "driverId") == uid)) {
            String day = s(o, "goTime").length() >= 10 ? s(o, "goTime").substring(0, 10) : "";
            if (!r.s("status").isEmpty() && i(o, "status") != r.i("status")) continue;
            if (r.i("from") > 0 && !Fleet.inRegion(o.getAsJsonObject("fromLocation"), r.i("from"))) continue;
            if (r.i("to") > 0 && !Fleet.inRegion(o.getAsJsonObject("toLocation"), r.i("to"))) continue;
            if (go.equals("-1") ? day.compareTo(today) >= 0 : !go.isEmpty() && !day.equals(go)) continue;
            l.add(order(o));
        }
        return r.page(l);
    }

    /** 拆单: 各数量之和须等于总量, 原运单成为第一单, 其余为新运单, 运费与冻结按数量分摊 */
    private static Object split(Backend.Req r) {
        JsonObject me = r.me(), o = act(r, r.i("orderId"), 1, "拆单");
        String[] parts = r.need("weight", "请输入拆分数量").split(",");
        double[] w = new double[parts.length];
        double sum = 0, weight = d(o, "weight");
        for (int k = 0; k < parts.length; k++) {
            try {
                w[k] = Double.parseDouble(parts[k].trim());
            } catch (NumberFormatException e) {
                throw no("拆分数量格式错误");
            }
            if (w[k] <= 0) throw no("拆分数量须大于0");
            sum += w[k];
        }
        if (w.length < 2) throw no("至少拆成两单");
        if (Math.abs(sum - weight) > 0.001) throw no("拆分数量之和须等于运单总量" + weight);
        String number = s(o, "orderNumber"), unit = s(o.getAsJsonObject("price"), "unitText");
        double total = d(o.getAsJsonObject("price"), "totalPrice"), frozen = d(o.getAsJsonObject("price"), "frozen");
        List<JsonObject> pieces = new ArrayList<>();
        pieces.add(o);
        for (int k = 1; k < w.length; k++) pieces.add(insert("orders", o.deepCopy()));
        JsonArray out = new JsonArray();
        for (int k = 0; k < w.length; k++) {
            JsonObject c = pieces.get(k);
            double share = w[k] / weight;
            with(c, "orderNumber", number + "-" + (k + 1), "viewId", id(c), "weight", w[k], "goodsWeight", String.valueOf(w[k]));
            with(c.getAsJsonObject("price"), "id", id(c), "totalPrice", money(total * share),
                    "total_price", money(total * share), "price", money(total * share), "frozen", money(frozen * share));
            track(c, me, "拆单", "由运单" + number + "拆出，数量" + w[k] + unit);
            out.add(order(c));
        }
        return out;
    }

    /** 货源: 尚未派车的运单 */
    private static List<JsonObject> open() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : newest("orders", o -> i(o, "status") <= 1)) l.add(order(o));
        return l;
    }

    private static JsonObject offerFor(JsonObject o, int companyId) {
        return insert("offers", obj("orderId", id(o), "companyId", companyId, "status", 0, "price", 0.0,
                "priceMethod", i(o.getAsJsonObject("price"), "priceMethod"), "remark", "",
                "expireAt", fmt("yyyy-MM-dd HH:mm:ss", now() + 86400000L)));
    }

    /** 报价单 (OfferBean): expireTime 为剩余秒数 */
    private static JsonObject offer(JsonObject f) {
        return obj("id", id(f), "price", d(f, "price"), "status", i(f, "status"), "remark", s(f, "remark"),
                "expireTime", Math.max(0, (ms(s(f, "expireAt")) - now()) / 1000),
                "order", f.has("order") ? f.get("order") : order(find("orders", i(f, "orderId"))),
                "priceDetail", obj("id", i(f, "priceMethod"), "unitText", UNITS[i(f, "priceMethod")]));
    }

    /** 承运公司的报价成为运单运费: 它的报价单已选择 */
    private static void chosen(JsonObject o) {
        for (JsonObject f : t("offers")) {
            if (i(f, "orderId") == id(o) && i(f, "companyId") == i(o, "companyId") && i(f, "status") == 1) f.addProperty("status", 2);
        }
    }

    /** 物流公司报价: 单价按计费方式; 承运公司的报价成为运单运费, 待货主确认 */
    private static JsonObject quote(Backend.Req r, JsonObject o, JsonObject f) {
        JsonObject me = r.me();
        if (i(me, "isCheck") != 1) throw no("个人资料未完善或未通过审核");
        if (i(o, "status") > 1) throw no("运单已派车，不能报价");
        if (f != null && ms(s(f, "expireAt")) < now()) throw no("询价已过期");
        double price = r.d("price");
        int method = r.i("priceMethod");
        if (price <= 0) throw no("请输入报价");
        if (method < 1 || method > 6) throw no("请选择计费方式");
        if (f == null) f = offerFor(o, id(me));
        with(f, "status", 1, "price", price, "priceMethod", method, "remark", r.s("remark"));
        if (i(o, "companyId") == id(me)) {
            double total = method == 2 ? price : money(price * d(o, "weight"));
            o.add("price", with(priceOf(id(o), method, price, total), "frozen", d(o.getAsJsonObject("price"), "frozen")));
            o.addProperty("needOwnerComfirmPrice", 1);
            track(o, me, "物流公司报价", price + "元/" + UNITS[method] + "，合计" + total + "元"
                    + (r.s("remark").isEmpty() ? "" : "，" + r.s("remark")));
            message(i(o, "ownerId"), "收到报价", "运单" + s(o, "orderNumber") + "报价" + total + "元，请确认运费", id(o), "order");
        }
        return offer(f);
    }
}
