/*
 * Stand-in for the shop server the app calls, which can't be had here. A small working
 * replacement on the JDK's HTTP server, bound to 127.0.0.1 on a free port: it loads its catalogue,
 * users, coupons, second-kill sessions and notice from seed.json beside this file and computes
 * every reply from that data and from what the app has sent before. Pictures are one plain
 * placeholder image. The contract it follows is shared/mall-api.md.
 */
package mallserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class MallServer {
    /** Keys of the API list, each served under /api/KEY. */
    private static final String[] API_KEYS = {"GET_DAILY_SHOW", "GET_ZHUANTI_LIST", "GET_ZHUANTI_GOODS",
            "GET_GOODS_DETAIL", "ADD_FAV", "SHOPCART_CALC", "GET_CATEGORY", "SEARCH_GOODS", "REQUEST_ENCRYPT",
            "ODR_CONFIRM", "ODR_MAKE", "GET_QUAN_AVAILABLE", "ADD_QUAN", "GET_ADDR_LIST", "ADD_ADDR", "REG_USER",
            "RESET_PWD", "GET_ODRS", "GET_ODR", "GET_FAV", "DEL_FAV", "MOD_PWD", "GET_BRANDS", "CANCEL_ORDER",
            "GET_ORDER_DELIVERY", "GET_NEAR_MIAOSHA", "MAKE_MS_ODR", "GEN_MS_CODE", "DEL_ADDR", "UPDATE_ADDR",
            "GET_ACC_BALANCE", "NOTIFY"};
    /** Requests sooner than this after the last reset of the same account are refused. */
    private static final long RESET_INTERVAL_MS = 60_000;

    /** A client version under this gets errorCode 4. */
    public int minVersion;
    /** When set, the API list answers errorCode 1 with this message, as a server closed for upkeep. */
    public String closedMessage;

    /** The data it serves from, loaded from seed.json; a test may change it before a request. */
    public final JSONObject seed;
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<Integer>> favs = new HashMap<>();
    private final Map<Integer, List<JSONObject>> orders = new HashMap<>();
    private final Map<String, Long> resetRequests = new HashMap<>();
    private final Map<Integer, String> checkCodes = new HashMap<>();
    private final Random random = new Random();
    private int nextAddrId = 1;
    private int nextOrderNo = 1;
    private HttpServer server;
    private String base;

    public MallServer() throws IOException {
        File file = new File("stubs/mallserver/mallserver/seed.json");
        seed = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        minVersion = seed.getIntValue("minVersion");
        for (Object u : seed.getJSONArray("users")) {
            for (Object a : ((JSONObject) u).getJSONArray("addresses")) {
                ((JSONObject) a).put("id", nextAddrId++);
            }
        }
    }

    /** Starts serving and gives back the API-list URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return base + "/apilist";
    }

    /** The check code the user's last image shows, as a person reads it off the picture. */
    public synchronized String checkCode(int userId) {
        return checkCodes.get(userId);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        try {
            if (path.equals("/apilist")) {
                send(ex, apiList(p));
            } else if (path.startsWith("/pic/")) {
                send(ex, "image/png", png(placeholder()));
            } else if (path.startsWith("/web/")) {
                JSONObject page = byId(seed.getJSONArray("weblist"), Integer.parseInt(path.replaceAll("\\D", "")));
                send(ex, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
                        + "</title></head><body>" + page.getString("body") + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/GEN_MS_CODE")) {
                Integer user = user(p);
                String code;
                do {
                    code = String.format("%04d", random.nextInt(10000));
                } while (code.equals(checkCodes.get(user)));
                if (user != null) {
                    checkCodes.put(user, code);
                }
                send(ex, "image/png", png(digits(code)));
            } else if (path.startsWith("/api/")) {
                send(ex, api(path.substring(5), p));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    private JSONObject api(String key, Map<String, String> p) {
        switch (key) {
        case "GET_ZHUANTI_LIST": return zhuantiList();
        case "GET_DAILY_SHOW": return dailyShow();
        case "GET_ZHUANTI_GOODS": return zhuantiGoods(p);
        case "GET_GOODS_DETAIL": return goodsDetail(p);
        case "GET_CATEGORY": return category(p);
        case "SEARCH_GOODS": return search(p);
        case "GET_BRANDS": return brands();
        case "REQUEST_ENCRYPT": return signIn(p);
        case "REG_USER": return register(p);
        case "RESET_PWD": return resetPwd(p);
        case "SHOPCART_CALC": return shopcartCalc(p);
        case "GET_NEAR_MIAOSHA": return nearMiaosha();
        case "NOTIFY": return notice();
        default:
        }
        Integer user = user(p);
        if (user == null) {
            return error(2, "请重新登录");
        }
        JSONObject u = byId(seed.getJSONArray("users"), user);
        switch (key) {
        case "ADD_FAV": return addFav(user, p);
        case "GET_FAV": return getFav(user);
        case "DEL_FAV":
            favs.computeIfAbsent(user, k -> new ArrayList<>()).remove(Integer.valueOf(p.get("comid")));
            return ok();
        case "MOD_PWD": return modPwd(u, p);
        case "GET_ACC_BALANCE": return ok().fluentPut("balance", u.getFloatValue("balance"));
        case "GET_ADDR_LIST": return ok().fluentPut("list", u.getJSONArray("addresses"));
        case "ADD_ADDR":
            u.getJSONArray("addresses").add(address(p, nextAddrId++));
            return ok();
        case "UPDATE_ADDR": return updateAddr(u, p);
        case "DEL_ADDR":
            u.getJSONArray("addresses").removeIf(a -> ((JSONObject) a).getString("id").equals(p.get("addrId")));
            return ok();
        case "GET_QUAN_AVAILABLE": return quanAvailable(user);
        case "ADD_QUAN": return addQuan(user, p);
        case "ODR_CONFIRM": return orderConfirm(u, p);
        case "ODR_MAKE": return makeOrder(u, p);
        case "MAKE_MS_ODR": return makeMiaoshaOrder(u, p);
        case "GET_ODRS": return ok().fluentPut("list", userOrders(user));
        case "GET_ODR": {
            JSONObject o = order(user, p.get("orderCode"));
            return o == null ? error(1, "订单不存在") : ok().fluentPutAll(o);
        }
        case "CANCEL_ORDER": return cancelOrder(user, p);
        case "GET_ORDER_DELIVERY": {
            JSONObject o = order(user, p.get("orderCode"));
            return o == null ? error(1, "订单不存在")
                    : ok().fluentPut("FastName", o.getString("FastName")).fluentPut("FastCode", o.getString("FastCode"));
        }
        default:
            return error(1, "未知接口");
        }
    }

    // ---- start: API list, topics, daily show, notice ----

    private JSONObject apiList(Map<String, String> p) {
        if (closedMessage != null) {
            return error(1, closedMessage);
        }
        String version = p.get("version");
        if (version == null || Integer.parseInt(version) < minVersion) {
            return error(4, "当前版本过低，请升级到最新版本");
        }
        JSONObject api = new JSONObject();
        for (String key : API_KEYS) {
            api.put(key, base + "/api/" + key + (key.equals("GET_CATEGORY") || key.equals("GEN_MS_CODE") ? "?v=1" : ""));
        }
        return ok().fluentPut("api", api);
    }

    private JSONObject zhuantiList() {
        JSONObject miaosha = new JSONObject().fluentPut("pic", pic("miaosha"));
        long now = now();
        boolean active = false;
        for (Object s : seed.getJSONArray("secondKill")) {
            active |= startSeconds + ((JSONObject) s).getLongValue("end") > now;
        }
        miaosha.put("active", active ? 1 : 0);
        JSONArray weblist = new JSONArray();
        for (Object w : seed.getJSONArray("weblist")) {
            int id = ((JSONObject) w).getIntValue("id");
            weblist.add(new JSONObject().fluentPut("url", base + "/web/" + id + ".html").fluentPut("pic", pic("web" + id)));
        }
        JSONArray list = new JSONArray();
        for (Object t : seed.getJSONArray("topics")) {
            JSONObject topic = (JSONObject) t;
            list.add(new JSONObject().fluentPut("id", topic.getIntValue("id")).fluentPut("name", topic.getString("name"))
                    .fluentPut("indPic", pic("topic" + topic.getIntValue("id"))));
        }
        return ok().fluentPut("miaosha", miaosha).fluentPut("weblist", weblist).fluentPut("list", list);
    }

    private JSONObject dailyShow() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject latest = null;
        for (Object d : seed.getJSONArray("dailyShows")) {
            JSONObject show = (JSONObject) d;
            String date = show.getString("publishDate");
            if (date.compareTo(today) <= 0 && (latest == null || date.compareTo(latest.getString("publishDate")) > 0)) {
                latest = show;
            }
        }
        return latest == null ? error(1, "暂无每日一报") : ok().fluentPutAll(latest);
    }

    private JSONObject notice() {
        JSONObject n = seed.getJSONObject("notice");
        return ok().fluentPut("notifyType", n.getInteger("notifyType")).fluentPut("notifyId", n.getIntValue("notifyId"))
                .fluentPut("notifyTitle", n.getString("notifyTitle")).fluentPut("notifyMessage", n.getString("notifyMessage"))
                .fluentPut("notifyTime", now() + n.getLongValue("delaySeconds"));
    }

    // ---- catalogue ----

    private JSONObject zhuantiGoods(Map<String, String> p) {
        JSONObject topic = byId(seed.getJSONArray("topics"), Integer.parseInt(p.get("id")));
        JSONArray list = new JSONArray();
        for (Object id : topic == null ? new JSONArray() : topic.getJSONArray("goods")) {
            JSONObject g = goods((Integer) id);
            list.add(new JSONObject().fluentPut("id", g.getIntValue("id")).fluentPut("name", g.getString("name"))
                    .fluentPut("pic", pic("goods" + g.getIntValue("id"))).fluentPut("price", g.getString("xjPrice")));
        }
        return ok().fluentPut("list", list);
    }

    private JSONObject goodsDetail(Map<String, String> p) {
        JSONObject g = goods(Integer.parseInt(p.get("id")));
        if (g == null) {
            return error(1, "商品不存在");
        }
        int id = g.getIntValue("id");
        JSONArray pictures = new JSONArray();
        for (int i = 1; i <= g.getIntValue("pictures"); i++) {
            String name = "goods" + id + "_" + i;
            pictures.add(new JSONObject().fluentPut("picUrl", pic(name)).fluentPut("mPicUrl", pic(name + "m"))
                    .fluentPut("spicUrl", pic(name + "s")));
        }
        JSONArray sku = new JSONArray();
        int skuId = 1;
        for (Map.Entry<String, Object> s : g.getJSONObject("sku").entrySet()) {
            sku.add(new JSONObject().fluentPut("id", id * 100 + skuId++).fluentPut("size", s.getKey()).fluentPut("count", s.getValue()));
        }
        JSONArray props = new JSONArray();
        for (Object pr : g.getJSONArray("props")) {
            props.add(new JSONObject().fluentPut("name", ((JSONArray) pr).getString(0)).fluentPut("val", ((JSONArray) pr).getString(1)));
        }
        JSONObject brand = byId(seed.getJSONArray("brands"), g.getIntValue("brandId"));
        return ok().fluentPut("id", id).fluentPut("name", g.getString("name")).fluentPut("marketPrice", g.get("marketPrice"))
                .fluentPut("xjPrice", g.get("xjPrice")).fluentPut("brandId", g.getIntValue("brandId"))
                .fluentPut("brand", brand.getString("brand")).fluentPut("catName", category(g.getString("catCode")).getString("catName"))
                .fluentPut("spic", pic("goods" + id + "_1s")).fluentPut("deliveryPrice", g.getIntValue("deliveryPrice"))
                .fluentPut("pictures", pictures).fluentPut("sku", sku).fluentPut("props", props);
    }

    private JSONObject category(Map<String, String> p) {
        JSONArray list = new JSONArray();
        if ("1".equals(p.get("allLeaf"))) {
            for (Object c : seed.getJSONArray("categories")) {
                JSONObject cat = (JSONObject) c;
                if (children(cat.getString("code")).isEmpty()) {
                    list.add(new JSONObject().fluentPut("code", cat.getString("code")).fluentPut("catName", cat.getString("catName")));
                }
            }
            return ok().fluentPut("list", list);
        }
        String code = p.get("cateCode");
        if (category(code) == null) {
            return error(1, "分类不存在");
        }
        for (JSONObject child : children(code)) {
            list.add(new JSONObject().fluentPut("code", child.getString("code")).fluentPut("catName", child.getString("catName"))
                    .fluentPut("isLeaf", String.valueOf(children(child.getString("code")).isEmpty())));
        }
        return ok().fluentPut("isLeaf", String.valueOf(list.isEmpty())).fluentPut("list", list);
    }

    private JSONObject search(Map<String, String> p) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : seed.getJSONArray("goods")) {
            JSONObject g = (JSONObject) o;
            if ((p.get("comname") == null || g.getString("name").contains(p.get("comname")))
                    && (p.get("gender") == null || g.getString("gender").equals(p.get("gender")))
                    && (p.get("brand") == null || g.getString("brandId").equals(p.get("brand")))
                    && (p.get("catcode") == null || under(g.getString("catCode"), p.get("catcode")))) {
                found.add(g);
            }
        }
        String orderBy = p.getOrDefault("orderby", "");
        Comparator<JSONObject> order = orderBy.equals("addtime") ? Comparator.comparing((JSONObject g) -> g.getString("addTime")).reversed()
                : orderBy.equals("prup") ? Comparator.comparing((JSONObject g) -> g.getFloatValue("xjPrice"))
                : orderBy.equals("prdown") ? Comparator.comparing((JSONObject g) -> g.getFloatValue("xjPrice")).reversed()
                : Comparator.comparing((JSONObject g) -> g.getIntValue("clicks")).reversed();
        found.sort(order);
        int page = Integer.parseInt(p.getOrDefault("pagenum", "1"));
        int size = Integer.parseInt(p.getOrDefault("pagesize", "10"));
        JSONArray comlist = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JSONObject g = found.get(i);
            comlist.add(new JSONObject().fluentPut("goodsId", g.getIntValue("id")).fluentPut("name", g.getString("name"))
                    .fluentPut("xjPrice", g.getString("xjPrice")).fluentPut("marketPrice", g.getString("marketPrice"))
                    .fluentPut("discount", String.format("%.1f", 10 * g.getFloatValue("xjPrice") / g.getFloatValue("marketPrice")))
                    .fluentPut("picpath", pic("goods" + g.getIntValue("id") + "_1s")));
        }
        return ok().fluentPut("comlist", comlist);
    }

    private JSONObject brands() {
        JSONArray list = new JSONArray();
        for (Object b : seed.getJSONArray("brands")) {
            JSONObject brand = (JSONObject) b;
            list.add(new JSONObject().fluentPutAll(brand).fluentPut("logo", pic("brand" + brand.getIntValue("id"))));
        }
        return ok().fluentPut("list", list);
    }

    // ---- accounts ----

    private JSONObject signIn(Map<String, String> p) {
        JSONObject u = userByName(p.get("loginname"));
        if (u == null || !u.getString("password").equals(p.get("password"))) {
            return error(1, "用户名或密码错误");
        }
        return ok().fluentPut("id", u.getString("id")).fluentPut("name", u.getString("loginname")).fluentPut("encrypt", token(u));
    }

    private JSONObject register(Map<String, String> p) {
        if (userByName(p.get("mobile")) != null) {
            return ok().fluentPut("success", "false");
        }
        JSONArray users = seed.getJSONArray("users");
        JSONObject u = new JSONObject().fluentPut("id", users.size() + 1).fluentPut("loginname", p.get("mobile"))
                .fluentPut("password", p.get("pwd")).fluentPut("balance", 0).fluentPut("addresses", new JSONArray());
        users.add(u);
        return ok().fluentPut("success", "true").fluentPut("id", u.getString("id")).fluentPut("encrypt", token(u));
    }

    private JSONObject resetPwd(Map<String, String> p) {
        String name = p.get("mobile");
        if (userByName(name) == null) {
            return ok().fluentPut("resetStat", 1);
        }
        Long last = resetRequests.get(name);
        if (last != null && System.currentTimeMillis() - last < RESET_INTERVAL_MS) {
            return ok().fluentPut("resetStat", 2);
        }
        resetRequests.put(name, System.currentTimeMillis());
        return ok().fluentPut("resetStat", 0);
    }

    private JSONObject modPwd(JSONObject u, Map<String, String> p) {
        if (!u.getString("password").equals(p.get("oldPwd"))) {
            return error(1, "原密码错误");
        }
        u.put("password", p.get("newPwd"));
        return ok();
    }

    private JSONObject addFav(int user, Map<String, String> p) {
        List<Integer> list = favs.computeIfAbsent(user, k -> new ArrayList<>());
        Integer id = Integer.valueOf(p.get("goodsId"));
        if (goods(id) == null) {
            return error(1, "商品不存在");
        }
        if (!list.contains(id)) {
            list.add(id);
        }
        return ok();
    }

    private JSONObject getFav(int user) {
        JSONArray list = new JSONArray();
        for (Integer id : favs.getOrDefault(user, new ArrayList<>())) {
            JSONObject g = goods(id);
            int stock = 0;
            for (Object n : g.getJSONObject("sku").values()) {
                stock += (Integer) n;
            }
            list.add(new JSONObject().fluentPut("id", id).fluentPut("name", g.getString("name")).fluentPut("price", g.getString("xjPrice"))
                    .fluentPut("pic", pic("goods" + id + "_1s")).fluentPut("saleStat", stock > 0 ? "在售" : "已售完"));
        }
        return ok().fluentPut("list", list);
    }

    private JSONObject updateAddr(JSONObject u, Map<String, String> p) {
        JSONArray addresses = u.getJSONArray("addresses");
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.getJSONObject(i).getString("id").equals(p.get("addrId"))) {
                addresses.set(i, address(p, addresses.getJSONObject(i).getIntValue("id")));
                return ok();
            }
        }
        return error(1, "地址不存在");
    }

    private static JSONObject address(Map<String, String> p, int id) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", p.get("name")).fluentPut("sheng", p.get("sheng"))
                .fluentPut("shi", p.get("shi")).fluentPut("qu", p.get("qu")).fluentPut("detail", p.get("addrDetail"))
                .fluentPut("mobile", p.get("mobile")).fluentPut("email", p.get("email"));
    }

    private JSONObject quanAvailable(int user) {
        JSONArray list = new JSONArray();
        for (Object c : seed.getJSONArray("coupons")) {
            JSONObject q = (JSONObject) c;
            if (q.getIntValue("owner") == user && !q.getBooleanValue("used") && current(q)) {
                list.add(quan(q));
            }
        }
        return ok().fluentPut("list", list);
    }

    private JSONObject addQuan(int user, Map<String, String> p) {
        JSONObject q = coupon(p.get("quan"));
        if (q == null || q.containsKey("owner") || !current(q)) {
            return ok().fluentPut("quanAvailable", "false");
        }
        q.put("owner", user);
        return ok().fluentPut("quanAvailable", "true").fluentPut("quan", quan(q));
    }

    private static JSONObject quan(JSONObject q) {
        return new JSONObject().fluentPut("type", q.getString("type")).fluentPut("cardNum", q.getString("cardNum"))
                .fluentPut("money", q.getString("money")).fluentPut("forMoney", q.getString("forMoney"))
                .fluentPut("startTime", q.getString("startTime")).fluentPut("stopTime", q.getString("stopTime"));
    }

    private static boolean current(JSONObject q) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return q.getString("startTime").compareTo(today) <= 0 && q.getString("stopTime").compareTo(today) >= 0;
    }

    // ---- cart and orders ----

    /** Parses the goods parameter: pos_comid_size_count items joined by commas. */
    private static List<String[]> cartItems(String goods) {
        List<String[]> items = new ArrayList<>();
        for (String item : goods == null ? new String[0] : goods.split(",")) {
            String[] parts = item.split("_");
            if (parts.length == 4) {
                items.add(parts);
            }
        }
        return items;
    }

    private int stock(String comId, String size) {
        JSONObject g = goods(Integer.parseInt(comId));
        return g == null ? 0 : g.getJSONObject("sku").getIntValue(size);
    }

    private JSONObject shopcartCalc(Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (String[] item : cartItems(p.get("goods"))) {
            list.add(new JSONObject().fluentPut("tagId", item[0]).fluentPut("availableNum", stock(item[1], item[2])));
        }
        return ok().fluentPut("list", list);
    }

    /** The sums of an order: goods total, coupon saving, delivery and the amount to pay. */
    private Map<String, Object> sums(JSONObject u, Map<String, String> p) {
        Map<String, Object> s = new LinkedHashMap<>();
        boolean miaosha = "1".equals(p.get("isMiaosha"));
        float total = 0;
        int num = 0;
        int delivery = 0;
        boolean enough = true;
        for (String[] item : cartItems(p.get("goods"))) {
            int count = Integer.parseInt(item[3]);
            JSONObject g = goods(Integer.parseInt(item[1]));
            float price = miaosha ? miaoshaGoods(p.get("miaoshaId"), item[1]).getFloatValue("price") : g.getFloatValue("xjPrice");
            total += price * count;
            num += count;
            delivery = Math.max(delivery, g.getIntValue("deliveryPrice"));
            enough &= stock(item[1], item[2]) >= count;
        }
        float youhui = 0;
        JSONObject q = coupon(p.get("quan"));
        if (!miaosha && q != null && q.getIntValue("owner") == u.getIntValue("id") && !q.getBooleanValue("used")
                && current(q) && total >= q.getFloatValue("forMoney")) {
            youhui = q.getFloatValue("money");
            s.put("coupon", q);
        }
        s.put("canMakeOrder", String.valueOf(enough));
        s.put("totalGoodsPrice", total);
        s.put("youhuiMoney", youhui);
        s.put("deliveryPrice", delivery);
        s.put("needPay", total + delivery - youhui);
        s.put("goodsNum", num);
        return s;
    }

    private JSONObject orderConfirm(JSONObject u, Map<String, String> p) {
        Map<String, Object> s = sums(u, p);
        JSONArray addresses = u.getJSONArray("addresses");
        JSONObject reply = ok().fluentPut("canMakeOrder", s.get("canMakeOrder")).fluentPut("totalGoodsPrice", s.get("totalGoodsPrice"))
                .fluentPut("youhuiMoney", s.get("youhuiMoney")).fluentPut("needPay", s.get("needPay"))
                .fluentPut("accountBalance", u.getFloatValue("balance")).fluentPut("goodsNum", s.get("goodsNum"))
                .fluentPut("hasAddr", String.valueOf(!addresses.isEmpty()));
        if (!addresses.isEmpty()) {
            reply.put("addr", addresses.getJSONObject(0));
        }
        return reply;
    }

    private JSONObject makeOrder(JSONObject u, Map<String, String> p) {
        Map<String, Object> s = sums(u, p);
        if (!"true".equals(s.get("canMakeOrder"))) {
            return ok().fluentPut("is_success", "false").fluentPut("error", "库存不足，请修改购物车");
        }
        float needPay = (Float) s.get("needPay");
        float balanceUsed = "1".equals(p.get("isAccountPay")) ? Math.min(u.getFloatValue("balance"), needPay) : 0;
        u.put("balance", u.getFloatValue("balance") - balanceUsed);
        if (s.containsKey("coupon")) {
            ((JSONObject) s.get("coupon")).put("used", true);
        }
        JSONObject order = newOrder(u, p, cartItems(p.get("goods")), false);
        order.fluentPut("TruePr", s.get("totalGoodsPrice")).fluentPut("AddPr", s.get("deliveryPrice"))
                .fluentPut("ComePr", s.get("youhuiMoney")).fluentPut("BackPr", balanceUsed);
        return ok().fluentPut("is_success", "true").fluentPut("odr_id", order.getString("OdrCode"));
    }

    private JSONObject makeMiaoshaOrder(JSONObject u, Map<String, String> p) {
        int user = u.getIntValue("id");
        List<String[]> items = cartItems(p.get("goods"));
        if (items.isEmpty() || p.get("authCode") == null || !p.get("authCode").equals(checkCodes.get(user))) {
            return ok().fluentPut("is_success", "false").fluentPut("error", "验证码错误");
        }
        checkCodes.remove(user);
        JSONObject session = byId(seed.getJSONArray("secondKill"), Integer.parseInt(p.get("miaoshaId")));
        JSONObject ms = miaoshaGoods(p.get("miaoshaId"), items.get(0)[1]);
        long now = now();
        if (ms == null || now < startSeconds + session.getLongValue("begin") || now >= startSeconds + session.getLongValue("end")) {
            return ok().fluentPut("is_success", "false").fluentPut("error", "秒杀未在进行中");
        }
        if (ms.getIntValue("saledCount") >= ms.getIntValue("initSaleCount")) {
            return ok().fluentPut("is_success", "false").fluentPut("error", "秒杀商品已售完");
        }
        ms.put("saledCount", ms.getIntValue("saledCount") + 1);
        items.get(0)[3] = "1";
        JSONObject order = newOrder(u, p, items.subList(0, 1), true);
        int delivery = goods(Integer.parseInt(items.get(0)[1])).getIntValue("deliveryPrice");
        order.fluentPut("TruePr", ms.getFloatValue("price")).fluentPut("AddPr", delivery).fluentPut("ComePr", 0).fluentPut("BackPr", 0);
        return ok().fluentPut("is_success", "true").fluentPut("odr_id", order.getString("OdrCode"));
    }

    /** Records an order of the given items for the user, taking their stock. */
    private JSONObject newOrder(JSONObject u, Map<String, String> p, List<String[]> items, boolean miaosha) {
        JSONArray lines = new JSONArray();
        for (String[] item : items) {
            JSONObject g = goods(Integer.parseInt(item[1]));
            JSONObject sku = g.getJSONObject("sku");
            sku.put(item[2], sku.getIntValue(item[2]) - Integer.parseInt(item[3]));
            float price = miaosha ? miaoshaGoods(p.get("miaoshaId"), item[1]).getFloatValue("price") : g.getFloatValue("xjPrice");
            lines.add(new JSONObject().fluentPut("ComID", item[1]).fluentPut("ComName", g.getString("name")).fluentPut("OnePr", price)
                    .fluentPut("TrueSize", item[2]).fluentPut("TrueColor", "").fluentPut("ComCnt", Integer.parseInt(item[3]))
                    .fluentPut("pic", pic("goods" + item[1] + "_1s")));
        }
        Date now = new Date();
        String code = new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%04d", nextOrderNo++);
        JSONObject order = new JSONObject().fluentPut("OdrCode", code)
                .fluentPut("OdrDT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
                .fluentPut("Stat", 1).fluentPut("StatText", "新订单").fluentPut("PayMode", 1).fluentPut("PayModeText", "货到付款")
                .fluentPut("DstMode", 1).fluentPut("DstModeText", "快递").fluentPut("RcvrName", p.get("name"))
                .fluentPut("RcvrMobile", p.get("mobile")).fluentPut("RcvrArea", p.get("sheng") + p.get("shi") + p.get("qu"))
                .fluentPut("RcvrAddr", p.get("detail")).fluentPut("RcvrEml", p.get("email")).fluentPut("items", lines)
                .fluentPut("FastName", seed.getString("carrier")).fluentPut("FastCode", String.format("SF%010d", random.nextInt(1_000_000_000)));
        orders.computeIfAbsent(u.getIntValue("id"), k -> new ArrayList<>()).add(0, order);
        return order;
    }

    private List<JSONObject> userOrders(int user) {
        return orders.getOrDefault(user, new ArrayList<>());
    }

    private JSONObject order(int user, String code) {
        for (JSONObject o : userOrders(user)) {
            if (o.getString("OdrCode").equals(code)) {
                return o;
            }
        }
        return null;
    }

    private JSONObject cancelOrder(int user, Map<String, String> p) {
        JSONObject o = order(user, p.get("orderCode"));
        if (o == null || o.getIntValue("Stat") != 1) {
            return error(1, "订单不能取消");
        }
        o.fluentPut("Stat", 5).fluentPut("StatText", "已取消");
        for (Object line : o.getJSONArray("items")) {
            JSONObject item = (JSONObject) line;
            JSONObject sku = goods(item.getIntValue("ComID")).getJSONObject("sku");
            sku.put(item.getString("TrueSize"), sku.getIntValue(item.getString("TrueSize")) + item.getIntValue("ComCnt"));
        }
        return ok();
    }

    // ---- second kill ----

    private JSONObject nearMiaosha() {
        JSONArray list = new JSONArray();
        for (Object s : seed.getJSONArray("secondKill")) {
            JSONObject session = (JSONObject) s;
            JSONArray goodsList = new JSONArray();
            for (Object o : session.getJSONArray("goods")) {
                JSONObject ms = (JSONObject) o;
                JSONObject g = goods(ms.getIntValue("comId"));
                goodsList.add(new JSONObject().fluentPut("id", ms.getIntValue("id")).fluentPut("comId", ms.getIntValue("comId"))
                        .fluentPut("comName", g.getString("name")).fluentPut("pic", pic("goods" + ms.getIntValue("comId") + "_1s"))
                        .fluentPut("price", ms.get("price")).fluentPut("marketPrice", g.get("marketPrice"))
                        .fluentPut("saledCount", ms.getIntValue("saledCount")).fluentPut("initSaleCount", ms.getIntValue("initSaleCount")));
            }
            list.add(new JSONObject().fluentPut("id", session.getIntValue("id"))
                    .fluentPut("beginTime", startSeconds + session.getLongValue("begin"))
                    .fluentPut("endTime", startSeconds + session.getLongValue("end")).fluentPut("goodsList", goodsList));
        }
        return ok().fluentPut("timestamp", now()).fluentPut("list", list);
    }

    private JSONObject miaoshaGoods(String sessionId, String comId) {
        JSONObject session = sessionId == null ? null : byId(seed.getJSONArray("secondKill"), Integer.parseInt(sessionId));
        for (Object o : session == null ? new JSONArray() : session.getJSONArray("goods")) {
            if (((JSONObject) o).getString("comId").equals(comId)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    // ---- helpers ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String pic(String name) {
        return base + "/pic/" + name + ".png";
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("errorCode", 0);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().fluentPut("errorCode", code).fluentPut("errorMessage", message);
    }

    private static JSONObject byId(JSONArray array, int id) {
        for (Object o : array) {
            if (((JSONObject) o).getIntValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject goods(int id) {
        return byId(seed.getJSONArray("goods"), id);
    }

    private JSONObject coupon(String cardNum) {
        for (Object c : seed.getJSONArray("coupons")) {
            if (((JSONObject) c).getString("cardNum").equals(cardNum)) {
                return (JSONObject) c;
            }
        }
        return null;
    }

    private JSONObject category(String code) {
        for (Object c : seed.getJSONArray("categories")) {
            if (((JSONObject) c).getString("code").equals(code)) {
                return (JSONObject) c;
            }
        }
        return null;
    }

    /** Whether code is the category or lies under it: each level is three digits, 000 when unused. */
    private static boolean under(String code, String parent) {
        String prefix = parent.replaceAll("(000)+$", "");
        return code.startsWith(prefix);
    }

    private List<JSONObject> children(String code) {
        List<JSONObject> list = new ArrayList<>();
        String prefix = code.replaceAll("(000)+$", "");
        for (Object c : seed.getJSONArray("categories")) {
            String child = ((JSONObject) c).getString("code");
            if (child.startsWith(prefix) && !child.equals(code) && child.replaceAll("(000)+$", "").length() == prefix.length() + 3) {
                list.add((JSONObject) c);
            }
        }
        return list;
    }

    private JSONObject userByName(String name) {
        for (Object u : seed.getJSONArray("users")) {
            if (((JSONObject) u).getString("loginname").equals(name)) {
                return (JSONObject) u;
            }
        }
        return null;
    }

    private String token(JSONObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getIntValue("id"));
        return token;
    }

    /** The signed-in user of a request: userId with a token issued to that user, else null. */
    private Integer user(Map<String, String> p) {
        Integer user = tokens.get(p.get("encrypt"));
        return user != null && user.toString().equals(p.get("userId")) ? user : null;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static BufferedImage placeholder() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xBDBDBD));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return img;
    }

    /** The check code drawn as seven-segment digits, dark on light. */
    private static BufferedImage digits(String code) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage img = new BufferedImage(20 * code.length() + 8, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int s = segments[code.charAt(i) - '0'];
            int x = 6 + 20 * i;
            int[][] bars = {{x, 4, 12, 2}, {x + 12, 4, 2, 13}, {x + 12, 17, 2, 14}, {x, 30, 12, 2},
                    {x, 17, 2, 14}, {x, 4, 2, 13}, {x, 17, 12, 2}};
            for (int b = 0; b < 7; b++) {
                if ((s >> b & 1) == 1) {
                    g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
                }
            }
        }
        g.dispose();
        return img;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
