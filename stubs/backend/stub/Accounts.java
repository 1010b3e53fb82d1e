// Backend stand-in for tests and the start (not the real server): system data, accounts, profile, uploads, messages, finance, cards.
package stub;

import static stub.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Accounts {
    /** 资料图片: 输出字段名, 保存的图片 id 字段名 (= PUT /users/{id} 的参数名) */
    private static final String[][] PICS = {{"avatar", "avatarId"}, {"idImage", "idNo"},
            {"idImageFront", "idImageFrontId"}, {"idImageBack", "idImageBackId"},
            {"driversLicenseImage", "driversLicenseImageId"}, {"businessLicenseImage", "businessLicenseImageId"},
            {"transportLicenseImage", "transportLicenseImageId"}, {"legalPersonImage", "legalPersonImageId"},
            {"consignorLicenseImage", "consignorLicenseImageId"}};
    /** 各角色审核所需的证件: 司机, 货主, 物流公司 */
    private static final String[][] DOCS = {{}, {"idImageFrontId", "idImageBackId", "driversLicenseImageId"},
            {"businessLicenseImageId"}, {"transportLicenseImageId", "legalPersonImageId", "businessLicenseImageId"}};

    static void routes() {
        on("GET /system/getBasePhoneNumber", r -> obj("phoneNumber", s(sys, "hotline")));
        on("GET /systems/carLengths", r -> sys.get("carLengths"));
        on("GET /systems/carTypes", r -> sys.get("carTypes"));
        on("GET /systems/version", r -> sys.get("version"));
        on("GET /app/download/{}", r -> {
            File f = new File(System.getProperty("stub.data"), r.v.get(0));
            if (!f.isFile()) throw new Refuse(404, "文件不存在");
            return Files.readAllBytes(f.toPath());
        });
        on("GET /ads", r -> obj("images", image(i(sys.getAsJsonObject("ad"), "imageId")),
                "timeLife", s(sys.getAsJsonObject("ad"), "timeLife")));
        on("GET /systems/banners", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : sys.getAsJsonArray("banners")) {
                a.add(with(image(i(e.getAsJsonObject(), "imageId")), "url", s(e.getAsJsonObject(), "url")));
            }
            return a;
        });
        on("POST /systems/validateCode", r -> {
            String mobile = r.need("mobile", "请输入手机号码");
            if (!mobile.matches("1\\d{10}")) throw no("手机号码格式不正确");
            boolean known = byMobile(mobile) != null;
            if (r.i("type") == 1 && known) throw no("该手机号已注册");
            if (r.i("type") == 2 && !known) throw no("该手机号未注册");
            if (r.i("type") == 3 && known) throw no("该手机号已被使用");
            codes.put(mobile, sendSms(mobile));
            return null;
        });
        on("POST /Users", r -> {
            String mobile = r.need("mobile", "请输入手机号码"), name = r.need("name", "请输入姓名");
            String password = r.need("password", "请输入密码");
            if (password.length() < 6) throw no("密码长度不能少于6位");
            int type = r.i("userType");
            if (type < 1 || type > 3) throw no("请选择角色");
            if (byMobile(mobile) != null) throw no("该手机号已注册");
            useCode(mobile, r.s("validateCode"));
            return user(insert("users", obj("mobile", mobile, "password", password, "name", name, "userType", type,
                    "isCheck", 0, "isFree", 1, "isOrderCheck", 0, "balance", 0.0, "freezeBalance", 0.0, "score", "0",
                    "customerType", 0, "storeUid", 0)));
        });
        on("POST /users/login", r -> {
            JsonObject u = byMobile(r.s("mobile"));
            if (u == null || !s(u, "password").equals(r.s("password"))) throw no("手机号或密码错误");
            String token = token();
            sessions.put(token, id(u));
            return obj("id", id(u), "token", token, "userType", i(u, "userType"), "isOrderCheck", i(u, "isOrderCheck"));
        });
        on("DELETE /users/logout", r -> {
            sessions.remove(r.s("token"));
            return null;
        });
        on("PUT /users/password", r -> {
            JsonObject u = byMobile(r.s("mobile"));
            if (u == null) throw no("该手机号未注册");
            String password = r.need("password", "请输入新密码");
            useCode(r.s("mobile"), r.s("validateCode"));
            u.addProperty("password", password);
            sessions.values().removeIf(id -> id == id(u));
            return null;
        });
        on("PUT /users/free", r -> user(with(r.me(), "isFree", r.i("state") == 0 ? 0 : 1)));
        on("GET /users/{}", r -> {
            r.me();
            return user(get("users", r.id(0), "用户不存在"));
        });
        on("PUT /users/{}", r -> {
            JsonObject u = self(r);
            for (String k : new String[]{"name", "qq", "email", "wechat", "idNumber", "companyName"}) {
                if (r.p.containsKey(k)) u.addProperty(k, r.s(k));
            }
            for (String[] pic : PICS) {
                if (r.i(pic[1]) > 0) u.addProperty(pic[1], id(get("images", r.i(pic[1]), "图片不存在")));
            }
            boolean complete = !s(u, "name").isEmpty();
            for (String doc : DOCS[i(u, "userType")]) complete &= i(u, doc) > 0;
            if (complete) u.addProperty("isCheck", 1);
            return user(u);
        });
        on("PUT /users/{}/mobile", r -> {
            JsonObject u = self(r);
            if (!s(u, "password").equals(r.s("password"))) throw no("密码错误");
            String mobile = r.need("mobile", "请输入新手机号码");
            if (byMobile(mobile) != null) throw no("该手机号已被使用");
            useCode(mobile, r.s("validateCode"));
            return user(with(u, "mobile", mobile));
        });
        on("POST /users/{}/position", r -> {
            JsonObject loc = json(r.need("location", "缺少位置"));
            get("users", r.id(0), "用户不存在").add("location", with(loc, "positionTime", time()));
            return null;
        });
        on("GET //storeMembers", Accounts::members);
        on("POST /users/{}/changebind2store", Accounts::bind);
        on("POST /users/{}/bind2store", Accounts::bind);
        on("POST /systems/image", r -> {
            if (r.files.isEmpty()) throw no("请选择图片");
            JsonArray a = new JsonArray();
            for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
                int id = id(insert("images", obj("flag", f.getKey())));
                files.put(id, f.getValue());
                a.add(image(id));
            }
            return a;
        });
        on("GET /uploads/{}", r -> {
            byte[] b = files.get(id(get("images", r.id(0), "图片不存在")));
            return b == null ? png : b;
        });
        records("messages");
        records("finances");
        on("GET /messages/unread-counts", r -> {
            int me = id(r.me());
            return obj("count", newest("messages", m -> i(m, "userId") == me && i(m, "isRead") == 0).size());
        });
        on("GET /getCardsInfo/{}", r -> {
            JsonObject u = get("users", r.id(0), "用户不存在");
            JsonArray orders = new JsonArray(), comments = new JsonArray();
            for (JsonObject o : newest("orders", o -> i(o, "status") == 8 && Waybills.party(o, id(u)))) {
                orders.add(obj("id", id(o), "orderNumber", s(o, "orderNumber"), "goodsName", s(o, "goodsName"),
                        "weight", d(o, "weight"), "unitText", s(o.getAsJsonObject("price"), "unitText"),
                        "fromAddress", s(o.getAsJsonObject("fromLocation"), "fullAddress"),
                        "toAddress", s(o.getAsJsonObject("toLocation"), "fullAddress"), "createTime", s(o, "goTime")));
            }
            for (JsonObject c : newest("comments", c -> i(c, "uid") == id(u))) comments.add(c);
            return obj("userName", s(u, "name"), "companyName", s(u, "companyName"),
                    "userType", String.valueOf(i(u, "userType")), "orderList", orders, "commentList", comments);
        });
        on("POST /comment", r -> {
            r.me();
            int uid = id(get("users", r.i("uid"), "用户不存在"));
            double score = r.d("score");
            if (score < 0 || score > 5) throw no("评分须在0到5之间");
            return insert("comments", obj("uid", uid, "score", score, "mobile", r.s("mobile"),
                    "content", r.need("content", "请输入评论内容"), "picId", r.i("picId"), "createTime", time()));
        });
        on("POST /feedbacks", r -> insert("feedbacks", obj("userId", id(r.me()),
                "content", r.need("content", "请输入反馈内容"), "createTime", time())));
        on("POST /pay/initial", r -> {
            JsonObject u = r.me();
            double amount = r.d("amount");
            if (amount <= 0) throw no("请输入充值金额");
            JsonObject pay = insert("payments", obj("userId", id(u), "amount", amount, "status", 0, "createTime", time()));
            String no = fmt("yyyyMMdd", now()) + String.format("%06d", id(pay));
            pay.addProperty("tradeNo", no);
            // The sign fields are random tokens and the Alipay string carries no signature, unlike
            // the real Alipay and WeChat Pay app payment requests, which must be signed over these
            // fields. A real payment SDK therefore cannot complete a payment with these values.
            return obj("alipay", "out_trade_no=" + no + "&total_amount=" + amount + "&subject=账户充值&buyer=" + s(u, "mobile"),
                    "wechat", obj("appid", "wxstub", "partnerid", "stub", "prepayid", no, "package", "Sign=WXPay",
                            "noncestr", token(), "timestamp", String.valueOf(now() / 1000), "sign", token()));
        });
    }

    /** 消息与财务记录: 列表, 单条已读, 全部 (消息: 全部已读; 财务: 清空) */
    private static void records(final String table) {
        on("GET /" + table, r -> {
            int me = id(r.me());
            List<JsonObject> l = newest(table, m -> i(m, "userId") == me);
            l.sort((x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
            return r.page(l);
        });
        on("GET /" + table + "/all", r -> {
            int me = id(r.me());
            if (table.equals("finances")) t(table).removeIf(m -> i(m, "userId") == me);
            for (JsonObject m : newest(table, m -> i(m, "userId") == me)) m.addProperty("isRead", 1);
            return null;
        });
        on("GET /" + table + "/{}/read", r -> {
            JsonObject m = get(table, r.id(0), "记录不存在");
            if (i(m, "userId") != id(r.me())) throw no("记录不存在");
            m.addProperty("isRead", 1);
            return null;
        });
    }

    /** 完整的用户资料 (UserBean), 不含密码, 图片展开成 ImageBean */
    static JsonObject user(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        for (String[] pic : PICS) {
            o.remove(pic[1]);
            o.add(pic[0], image(i(u, pic[1])));
        }
        return o;
    }

    private static JsonObject self(Backend.Req r) {
        JsonObject me = r.me();
        if (id(me) != r.id(0)) throw no("无权修改该用户");
        return me;
    }

    private static void useCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(codes.get(mobile))) throw no("验证码错误");
        codes.remove(mobile);
    }

    private static JsonObject members(Backend.Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : t("members")) {
            if (s(m, "memberName").contains(r.s("query"))) {
                l.add(obj("id", id(m), "memberCode", i(m, "memberCode"), "memberName", s(m, "memberName"),
                        "viewId", i(m, "viewId")));
            }
        }
        return obj("memberList", r.page(l).get("list"));
    }

    /** 绑定仓储会员: 账号密码须与仓储系统 (members) 一致 */
    private static JsonObject bind(Backend.Req r) {
        JsonObject u = self(r), member = null;
        for (JsonObject m : t("members")) {
            if ((!r.p.containsKey("memberCode") || i(m, "memberCode") == r.i("memberCode"))
                    && s(m, "userName").equals(r.s("userName")) && s(m, "userPassword").equals(r.s("userPassword"))) {
                member = m;
            }
        }
        if (member == null) throw no("仓储系统用户名或密码错误");
        with(u, "storeUid", i(member, "viewId"), "storeUserName", r.s("userName"),
                "storeCompanyName", s(member, "memberName"));
        return members(r);
    }
}
