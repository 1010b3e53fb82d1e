// Backend stand-in for tests and the start (not the real server): contacts, cars, drivers, warehouses, protocol routes.
package stub;

import static stub.Backend.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Fleet {
    static void routes() {
        on("GET /consignees", r -> {
            int me = id(r.me());
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject c : t("contacts")) if (i(c, "userId") == me) l.add(contact(c));
            return r.page(l);
        });
        on("POST /consignees", r -> {
            JsonObject me = r.me();
            return contact(insert("contacts", fill(obj("userId", id(me)), r)));
        });
        on("PUT /consignees/{}", r -> contact(fill(own("contacts", r, "联系人不存在"), r)));
        on("DELETE /consignees/{}", r -> {
            t("contacts").remove(own("contacts", r, "联系人不存在"));
            return null;
        });
        on("GET /cars", r -> {
            List<JsonObject> l = new ArrayList<>();
            if (r.s("requestFrom").equals("self")) {
                int me = id(r.me());
                for (JsonObject c : t("cars")) if (i(c, "userId") == me) l.add(car(c, 1));
            } else if (r.s("requestFrom").equals("order")) {
                // 派单选车: userId = "公司,司机", 先列司机的车, 再列公司的车
                int me = id(r.me());
                String[] ids = r.s("userId").split(",");
                int driver = ids.length > 1 && ids[1].matches("\\d+") ? Integer.parseInt(ids[1]) : 0;
                for (JsonObject c : t("cars")) if (i(c, "userId") == driver && driver != me) l.add(car(c, 0));
                for (JsonObject c : t("cars")) if (i(c, "userId") == me) l.add(car(c, 1));
            } else {
                for (JsonObject c : t("cars")) l.add(car(c, 0));
            }
            return r.page(l);
        });
        on("POST /cars", r -> {
            JsonObject me = r.me();
            return car(insert("cars", saveCar(obj("userId", id(me)), r)), 1);
        });
        on("PUT /cars/{}", r -> car(saveCar(own("cars", r, "车辆不存在"), r), 1));
        on("DELETE /cars/{}", r -> {
            t("cars").remove(own("cars", r, "车辆不存在"));
            return null;
        });
        on("GET /drivers", r -> {
            int me = id(r.me());
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject f : t("fleet")) if (i(f, "companyId") == me) l.add(driver(f));
            return r.page(l);
        });
        on("POST /drivers", r -> {
            JsonObject me = r.me();
            if (i(me, "userType") != 3) throw no("只有物流公司可以添加司机");
            JsonObject d = byMobile(r.need("mobile", "请输入司机手机号码"));
            if (d == null || i(d, "userType") != 1) throw no("该手机号未注册司机账号");
            for (JsonObject f : t("fleet")) {
                if (i(f, "companyId") == id(me) && i(f, "userId") == id(d)) throw no("该司机已在您的车队中");
            }
            message(id(d), "加入车队", nameOf(me) + "已将您加入车队", 0, null);
            return driver(insert("fleet", obj("companyId", id(me), "userId", id(d))));
        });
        on("DELETE /drivers/{}", r -> {
            JsonObject f = get("fleet", r.id(0), "司机不存在");
            if (i(f, "companyId") != id(r.me())) throw no("司机不存在");
            t("fleet").remove(f);
            return null;
        });
        on("GET /stores", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject s : t("stores")) if (r.i("from") == 0 || inRegion(s, r.i("from"))) l.add(s);
            return r.page(l);
        });
        on("GET /attachLines", r -> {
            int me = id(r.me());
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject a : t("routes")) if (i(a, "userId") == me) l.add(a);
            return r.page(l);
        });
    }

    /** 区域 id 是省、市、区县或乡镇中的一级 */
    static boolean inRegion(JsonObject loc, int region) {
        for (String k : new String[]{"provinceId", "cityId", "countyId", "countryId"}) if (i(loc, k) == region) return true;
        return false;
    }

    /** 联系人 (UserInfoBean), company 与 companyName 都给 */
    static JsonObject contact(JsonObject c) {
        return c == null ? null : with(c.deepCopy(), "companyName", s(c, "company"));
    }

    static JsonObject car(JsonObject c, int isMine) {
        return obj("id", id(c), "userId", i(c, "userId"), "type", dict("carTypes", i(c, "typeId")),
                "length", dict("carLengths", i(c, "lengthId")), "load", d(c, "load"), "volume", d(c, "volume"),
                "number", s(c, "number"), "trailerNumber", s(c, "trailerNumber"), "headImage", image(i(c, "headImageId")),
                "trailerImage", image(i(c, "trailerImageId")), "drivingLicenseImage", image(i(c, "drivingLicenseImageId")),
                "isMine", isMine, "isInsurance", i(c, "isInsurance"), "isGPS", i(c, "isGPS"));
    }

    private static JsonObject driver(JsonObject f) {
        JsonObject u = find("users", i(f, "userId"));
        return obj("id", id(f), "userId", id(u), "isFree", i(u, "isFree"), "mobile", s(u, "mobile"), "name", s(u, "name"),
                "avatar", image(i(u, "avatarId")), "location", u.get("location"));
    }

    private static JsonObject dict(String name, int id) {
        for (JsonElement e : sys.getAsJsonArray(name)) if (id(e.getAsJsonObject()) == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject own(String table, Backend.Req r, String msg) {
        JsonObject o = get(table, r.id(0), msg);
        if (i(o, "userId") != id(r.me())) throw no(msg);
        return o;
    }

    private static JsonObject fill(JsonObject c, Backend.Req r) {
        String name = r.need("name", "请输入联系人姓名"), mobile = r.need("mobile", "请输入联系人手机号码");
        return with(c, "name", name, "mobile", mobile, "company", r.s("company"));
    }

    private static JsonObject saveCar(JsonObject c, Backend.Req r) {
        String number = r.need("number", "请输入车牌号").toUpperCase();
        for (JsonObject x : t("cars")) if (x != c && s(x, "number").equals(number)) throw no("该车牌号已存在");
        if (dict("carLengths", r.i("lengthId")) == null) throw no("请选择车长");
        if (dict("carTypes", r.i("typeId")) == null) throw no("请选择车型");
        if (find("images", r.i("headImageId")) == null) throw no("请上传车头照片");
        if (find("images", r.i("drivingLicenseImageId")) == null) throw no("请上传行驶证照片");
        return with(c, "number", number, "trailerNumber", r.s("trailerNumber").toUpperCase(), "load", r.d("load"),
                "volume", r.d("volume"), "isGPS", r.i("isGPS"), "isInsurance", r.i("isInsurance"),
                "lengthId", r.i("lengthId"), "typeId", r.i("typeId"), "headImageId", r.i("headImageId"),
                "trailerImageId", r.i("trailerImageId"), "drivingLicenseImageId", r.i("drivingLicenseImageId"));
    }
}
