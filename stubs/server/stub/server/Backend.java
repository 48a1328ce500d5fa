/*
 * A stand-in for the app's backend (ParseUitl.BASE_URL), which is not served by any registry.
 * Part of the stub server: see StubServer.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The backend's state, kept in memory, and its request handling. Each path reads the parameters
 * ParseUitl.InitObject sends for it and returns the payload ParseUitl.ParseObject parses; a
 * refused request throws Fail with the message the app toasts. Callers hold StubServer's lock.
 */
final class Backend {
	/** The "全部" menu entry (MainActivity.BOUTIQUE_TYPE_ID): the most popular treasures. */
	static final String BOUTIQUE = "1001";
	/** conid of an attribute the user named himself (AddTreasureStepSecondFragment reads it back). */
	static final String CUSTOM_CONID = "51";
	/** How long an SMS code stays valid, and how long the app waits before asking again. */
	static final long CODE_LIFE = 600, CODE_WAIT = 60;

	static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	static final class User {
		int id, sex, phoneSetting;
		String phone, psw, name, image, sign = "", birthday = "", country = "", province = "", city = "";
		String museum = "", museumPhoto = "", channel;
		String qqId, qqName, wechatId, wechatName;
		boolean messageSound = true;
		/** Owned category id → its place in the user's menu. */
		Map<Integer, Integer> menu = new HashMap<Integer, Integer>();
		/** Every category id in the order of the user's last menu (1027). */
		List<Integer> order = new ArrayList<Integer>();
	}

	static final class Category {
		int id;
		String name;
		List<String[]> configures = new ArrayList<String[]>(); // {id, name}
	}

	static final class Image {
		int id, width, height;
		String name;
	}

	static final class Product {
		int id, userId;
		long time;
		boolean deleted;
		String name, content, issale, price, num, unit, contact;
		List<Integer> typeIds = new ArrayList<Integer>();
		List<String[]> attrs = new ArrayList<String[]>(); // {id, conid, name, value}
		List<Image> images = new ArrayList<Image>();
	}

	static final class Room {
		int id, userId;
		String name;
		List<Integer> productIds = new ArrayList<Integer>();
	}

	/** type 1 = on a product, 3 = on a museum's message board, 4 = on a dynamic (ParseUitl 1012). */
	static final class Comment {
		int id, type, targetId, userId, floor;
		Integer reUid;
		String content;
		long time;
	}

	/** A reaction on a product (level 1-3) or a like on a dynamic (level 0). */
	static final class Reaction {
		int id, userId, targetId, level;
		boolean dynamic;
		long time, seq;
	}

	/** A collection (a = user, b = product), a follow (a follows b) or a visit (a visited b). */
	static final class Link {
		int a, b, count;
		long time, seq;
	}

	static final class Dynamic {
		int id, userId;
		String content;
		List<String> images = new ArrayList<String>();
		long time;
		boolean deleted;
	}

	static final class Letter {
		int id, from, to;
		String content;
		long time, localId;
		boolean read;
	}

	static final class Version {
		int id, code;
		String name, content, file;
		boolean force;
	}

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final String filesUrl;
	private int nextId;

	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> lastCodes = new HashMap<String, String>();
	private final Map<String, Long> codeTimes = new HashMap<String, Long>();
	private final Set<String> verifiedPhones = new HashSet<String>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
	private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	private final Map<Integer, Dynamic> dynamics = new LinkedHashMap<Integer, Dynamic>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Reaction> reactions = new ArrayList<Reaction>();
	private final List<Link> collects = new ArrayList<Link>();
	private final List<Link> follows = new ArrayList<Link>();
	private final List<Link> visits = new ArrayList<Link>();
	private final List<Letter> letters = new ArrayList<Letter>();
	private final List<Version> versions = new ArrayList<Version>();
	final List<String[]> ads = new ArrayList<String[]>(); // {image file, url}
	final Map<String, Integer> hotKeys = new LinkedHashMap<String, Integer>();
	final List<Map<String, Object>> complaints = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> suggestions = new ArrayList<Map<String, Object>>();
	final List<String> errorReports = new ArrayList<String>();
	final List<String[]> nations = new ArrayList<String[]>(); // {id, name}
	final List<String[]> provinces = new ArrayList<String[]>(); // {id, name, nid}
	final List<String[]> cities = new ArrayList<String[]>(); // {name, pid}
	boolean refuseUploads;
	final Qiniu qiniu = new Qiniu();
	private final String defaultAvatar;

	/** Ids start after lastId. */
	Backend(String filesUrl, int lastId) {
		this.filesUrl = filesUrl;
		this.nextId = lastId;
		defaultAvatar = "avatar_default.png";
		files.put(defaultAvatar, Images.png(120, 120, 0x9e9e9e));
		seedCities();
	}

	int newId() {
		return ++nextId;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	String url(String name) {
		return filesUrl + name;
	}

	// ------------------------------------------------------------------ requests

	Object handle(String path, StubServer.Req r) {
		switch (path) {
		case "parent_type": return categoryList(userOrNull(r.s("uid")));
		case "login": return login(r);
		case "verifyCode": return verifyCode(r);
		case "register": return register(r);
		case "verifyCodeCheck": return checkPhone(r);
		case "authorize": return authorize(r);
		case "addProduct": return addProduct(r);
		case "getproduct": return productPage(r);
		case "getUserData": return userData(r);
		case "getUserProduct": return userProducts(r);
		case "getProductDis": return commentList(r);
		case "addProductDis": return addComment(r);
		case "addLink": return addLink(r);
		case "getDynamic": return dynamicList(r);
		case "addFollow": return addFollow(r);
		case "addProductRoom": return saveRoom(r);
		case "getFansMuseum": return fans(r, true);
		case "getFollowMuseum": return fans(r, false);
		case "addDynamic": return addDynamic(r);
		case "addCollect": return addCollect(r);
		case "isCollectAndLink": return productState(r);
		case "search": return search(r);
		case "editPersonInfo": return editUser(r);
		case "getUploadToken": return uploadToken(r);
		case "addFile": return addFile(r);
		case "getCollectProduct": return collectedProducts(r);
		case "editOwnParent": return saveMenu(r);
		case "getMsg": return messages(r);
		case "delRoom": return deleteRoom(r);
		case "sendLetter": return sendLetter(r);
		case "getLetter": return letterList(r);
		case "getSingleProduct": return singleProduct(r);
		case "getSingleDynamic": return singleDynamic(r);
		case "delProduct": return deleteProduct(r);
		case "delDynamic": return deleteDynamic(r);
		case "editProduct": return editProduct(r);
		case "modifyPass": return modifyPassword(r);
		case "suggest": return suggest(r);
		case "complain": return complain(r);
		case "editUserSetting": return editSetting(r);
		case "bind": return bind(r);
		case "searchUserProduct": return searchUserProducts(r);
		case "sendCode": return sendCode(r);
		case "getHistoryUser": return visitors(r);
		case "getCity": return cityData();
		case "getSearchKey": return searchKeys();
		case "getTypeKey": return typeKeys();
		case "update": return update(r);
		case "submitError": return submitError(r);
		}
		return null;
	}

	// ------------------------------------------------------------------ accounts

	private Object login(StubServer.Req r) {
		User u = userByPhone(r.s("name"));
		if (u == null || u.psw == null || !u.psw.equals(r.s("psw"))) {
			throw new Fail("手机号或密码错误");
		}
		return userJson(u, u);
	}

	private Object sendCode(StubServer.Req r) {
		String phone = r.s("phone");
		int length = 4 + random.nextInt(3);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) {
			code.append(random.nextInt(10));
		}
		lastCodes.put(phone, code.toString());
		codeTimes.put(phone, now());
		System.out.println("stub server: SMS code for " + phone + " is " + code);
		return String.valueOf(CODE_WAIT);
	}

	/** "200" when the code is the one last sent to the phone and still valid (BindFragment). */
	private Object verifyCode(StubServer.Req r) {
		String phone = r.s("phone");
		String code = lastCodes.get(phone);
		if (code == null || !code.equals(r.s("code")) || now() - codeTimes.get(phone) > CODE_LIFE) {
			throw new Fail("验证码错误");
		}
		verifiedPhones.add(phone);
		return "200";
	}

	/** type 1: the phone is about to register; type 2: it is about to reset its password. */
	private Object checkPhone(StubServer.Req r) {
		boolean registered = userByPhone(r.s("phone")) != null;
		if ("1".equals(r.s("type"))) {
			if (registered) {
				throw new Fail("该手机号已注册");
			}
			return "该手机号可以注册";
		}
		if (!registered) {
			throw new Fail("该手机号未注册");
		}
		return "该手机号已注册";
	}

	private void useVerifiedPhone(String phone) {
		if (!verifiedPhones.remove(phone)) {
			throw new Fail("请先验证手机号");
		}
	}

	/** type "0" registers a phone (1004); "1" QQ and "2" WeChat register a third-party account (1007). */
	private Object register(StubServer.Req r) {
		String type = r.s("type");
		User u = new User();
		if ("0".equals(type)) {
			if (userByPhone(r.s("phone")) != null) {
				throw new Fail("该手机号已注册");
			}
			useVerifiedPhone(r.s("phone"));
			u.phone = r.s("phone");
			u.psw = r.s("psw");
		} else {
			if (userByThird(type, r.s("userid")) != null) {
				throw new Fail("该账号已注册");
			}
			setThird(u, type, r.s("userid"), r.s("name"));
			if (!empty(r.s("image"))) {
				u.image = r.s("image");
			}
		}
		u.id = newId();
		u.name = r.s("name");
		u.country = r.s("country");
		u.province = r.s("province");
		u.city = r.s("city");
		u.birthday = r.s("birthday");
		u.sex = Integer.parseInt(r.s("sex"));
		u.sign = r.s("sign");
		u.channel = r.s("channel");
		if ("true".equals(r.s("haveUrl")) && !r.files.isEmpty()) {
			u.image = url(storeUpload("avatar", r.files.get(0)));
		}
		users.put(u.id, u);
		return userJson(u, u);
	}

	/** A third-party account that registered already logs in; otherwise the payload is text. */
	private Object authorize(StubServer.Req r) {
		User u = userByThird(r.s("type"), r.s("userid"));
		if (u == null) {
			return "该账号尚未注册";
		}
		return userJson(u, u);
	}

	/** Two values: a reset by a verified phone; three: id, old and new password. */
	private Object modifyPassword(StubServer.Req r) {
		User u;
		if (r.s("phone") != null) {
			u = userByPhone(r.s("phone"));
			if (u == null) {
				throw new Fail("该手机号未注册");
			}
			useVerifiedPhone(u.phone);
		} else {
			u = user(r.s("id"));
			if (u.psw == null || !u.psw.equals(r.s("old"))) {
				throw new Fail("原密码错误");
			}
		}
		u.psw = r.s("new");
		return "密码已修改";
	}

	/** With a phone: binds a verified phone (and a password if given); else a QQ or WeChat account. */
	private Object bind(StubServer.Req r) {
		User u = user(r.s("uid"));
		if (r.s("phone") != null) {
			User other = userByPhone(r.s("phone"));
			if (other != null && other != u) {
				throw new Fail("该手机号已被其他账号绑定");
			}
			useVerifiedPhone(r.s("phone"));
			u.phone = r.s("phone");
			if (r.s("psw") != null) {
				u.psw = r.s("psw");
			}
		} else {
			User other = userByThird(r.s("type"), r.s("userid"));
			if (other != null && other != u) {
				throw new Fail("该账号已绑定其他用户");
			}
			setThird(u, r.s("type"), r.s("userid"), r.s("name"));
		}
		return userJson(u, u);
	}

	private Object editSetting(StubServer.Req r) {
		User u = user(r.s("id"));
		String value = r.s("value");
		if ("message_sound".equals(r.s("name"))) {
			u.messageSound = "1".equals(value);
		} else if ("phone_setting".equals(r.s("name"))) {
			u.phoneSetting = Integer.parseInt(value);
		} else {
			throw new Fail("没有这项设置");
		}
		return value;
	}

	/** headPic and museumPic tell which of the uploaded names are the avatar and the museum photo. */
	private Object editUser(StubServer.Req r) {
		User u = user(r.s("id"));
		u.name = r.s("name");
		u.country = r.s("country");
		u.province = r.s("province");
		u.city = r.s("city");
		u.birthday = r.s("birthday");
		u.sex = Integer.parseInt(r.s("sex"));
		u.sign = r.s("sign");
		u.museum = r.s("roomname");
		if (r.s("urls") != null) {
			List<String> names = stringList(r.s("urls"));
			int i = 0;
			if ("true".equals(r.s("headPic")) && i < names.size()) {
				u.image = url(names.get(i++));
			}
			if ("true".equals(r.s("museumPic")) && i < names.size()) {
				u.museumPhoto = url(names.get(i));
			}
		}
		return userJson(u, u);
	}

	/** The museum of userid; an ownid other than the owner is a visitor and is recorded. */
	private Object userData(StubServer.Req r) {
		User u = user(r.s("userid"));
		User viewer = u;
		if (r.s("ownid") != null) {
			viewer = userOrNull(r.s("ownid"));
			if (viewer != null && viewer != u) {
				Link visit = find(visits, viewer.id, u.id);
				if (visit == null) {
					visit = link(visits, viewer.id, u.id);
				}
				visit.count++;
				visit.time = now();
				visit.seq = newId();
			}
		}
		return userJson(u, viewer);
	}

	// ------------------------------------------------------------------ categories and menus

	private Object categoryList(User user) {
		List<Object> list = new ArrayList<Object>();
		Map<Integer, Category> ordered = new LinkedHashMap<Integer, Category>();
		for (Integer id : user == null ? new ArrayList<Integer>() : user.order) {
			ordered.put(id, categories.get(id));
		}
		ordered.putAll(categories);
		for (Category c : ordered.values()) {
			Map<String, Object> m = map();
			m.put("id", str(c.id));
			m.put("name", c.name);
			Integer hot = user == null ? null : user.menu.get(c.id);
			m.put("own", hot != null);
			m.put("hot", hot == null ? 0 : hot);
			List<Object> configures = new ArrayList<Object>();
			for (String[] conf : c.configures) {
				Map<String, Object> cm = map();
				cm.put("id", conf[0]);
				cm.put("name", conf[1]);
				cm.put("pid", str(c.id));
				configures.add(cm);
			}
			m.put("configures", configures);
			list.add(m);
		}
		return list;
	}

	/** menu: every category as AttData, in menu order; the owned ones get their place as hot. */
	private Object saveMenu(StubServer.Req r) {
		User u = user(r.s("uid"));
		u.menu.clear();
		u.order.clear();
		int i = 0;
		for (JsonElement e : JsonParser.parseString(r.s("menu")).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			u.order.add(Integer.parseInt(o.get("id").getAsString()));
			if (o.has("isOwn") && o.get("isOwn").getAsBoolean()) {
				u.menu.put(Integer.parseInt(o.get("id").getAsString()), i);
			}
			i++;
		}
		return str(u.menu.size());
	}

	private Object typeKeys() {
		List<Object> list = new ArrayList<Object>();
		for (Category c : categories.values()) {
			Map<String, Object> m = map();
			m.put("name", c.name);
			list.add(m);
		}
		return list;
	}

	// ------------------------------------------------------------------ products

	private Object addProduct(StubServer.Req r) {
		User u = user(r.s("userid"));
		Product p = new Product();
		p.id = newId();
		p.userId = u.id;
		p.time = now();
		fillProduct(p, r);
		addImages(p, r.s("urls"), r.s("infos"));
		products.put(p.id, p);
		return str(p.id);
	}

	/** imageid lists the images the owner removed; new photos come as urls and infos. */
	private Object editProduct(StubServer.Req r) {
		User u = user(r.s("userid"));
		Product p = ownProduct(u, r.s("id"));
		fillProduct(p, r);
		if (r.s("imageid") != null && r.s("imageid").startsWith("[")) {
			List<String> removed = stringList(r.s("imageid"));
			for (int i = p.images.size() - 1; i >= 0; i--) {
				if (removed.contains(str(p.images.get(i).id))) {
					p.images.remove(i);
				}
			}
		}
		if ("true".equals(r.s("havePhoto"))) {
			addImages(p, r.s("urls"), r.s("infos"));
		}
		return str(p.id);
	}

	private void fillProduct(Product p, StubServer.Req r) {
		p.name = r.s("name");
		p.content = r.s("content");
		p.issale = r.s("issale");
		p.price = r.s("price");
		p.num = r.s("num");
		p.unit = r.s("unit");
		p.contact = empty(r.s("contact")) ? null : r.s("contact");
		p.typeIds.clear();
		for (String id : r.s("typeid").split(",")) {
			p.typeIds.add(Integer.parseInt(id.trim()));
		}
		List<String[]> old = new ArrayList<String[]>(p.attrs);
		p.attrs.clear();
		for (JsonElement e : JsonParser.parseString(r.s("conarray")).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			// a category attribute comes with its conid as id, an attribute of the product with its record's id
			String conid = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsString() : CUSTOM_CONID;
			for (String[] attr : old) {
				if (attr[0].equals(conid)) {
					conid = attr[1];
				}
			}
			p.attrs.add(new String[] { str(newId()), conid, text(o, "name"), text(o, "value") });
		}
	}

	/** names are the upload keys from 1051; infos their {width, height}, in the same order. */
	private void addImages(Product p, String urls, String infos) {
		List<String> names = stringList(urls);
		List<Map<String, Double>> sizes = empty(infos) ? new ArrayList<Map<String, Double>>()
				: gson.<List<Map<String, Double>>>fromJson(infos, new TypeToken<List<Map<String, Double>>>() {
				}.getType());
		for (int i = 0; i < names.size(); i++) {
			Image image = new Image();
			image.id = newId();
			image.name = names.get(i);
			if (i < sizes.size()) {
				image.width = sizes.get(i).get("width").intValue();
				image.height = sizes.get(i).get("height").intValue();
			} else if (files.containsKey(image.name) && Images.size(files.get(image.name)) != null) {
				int[] size = Images.size(files.get(image.name));
				image.width = size[0];
				image.height = size[1];
			}
			p.images.add(image);
		}
	}

	private Object deleteProduct(StubServer.Req r) {
		User u = user(r.s("uid"));
		Product p = ownProduct(u, r.s("pid"));
		p.deleted = true;
		for (Room room : rooms.values()) {
			room.productIds.remove(Integer.valueOf(p.id));
		}
		return userJson(u, u);
	}

	private Object singleProduct(StubServer.Req r) {
		return productJson(liveProduct(r.s("id")), null, null);
	}

	/** Boutique: the most popular first; no tid: the newest; otherwise the newest of a category. */
	private Object productPage(StubServer.Req r) {
		User viewer = userOrNull(r.s("uid"));
		String tid = r.s("tid");
		List<Product> list = new ArrayList<Product>();
		for (Product p : newest(products.values())) {
			if (!p.deleted && (tid == null || BOUTIQUE.equals(tid) || p.typeIds.contains(Integer.valueOf(tid)))) {
				list.add(p);
			}
		}
		if (BOUTIQUE.equals(tid)) {
			Collections.sort(list, new Comparator<Product>() {
				@Override
				public int compare(Product a, Product b) {
					return hot(b) - hot(a);
				}
			});
		}
		Map<String, Object> m = map();
		m.put("products", productJsons(page(list, r), viewer, null));
		List<Object> adList = new ArrayList<Object>();
		if (pageNo(r) == 1) {
			for (String[] ad : ads) {
				Map<String, Object> am = map();
				am.put("url", ad[1]);
				am.put("image", url(ad[0]));
				adList.add(am);
			}
		}
		m.put("ads", adList);
		return m;
	}

	/** roomData true: the products of room typeid; false: all of them, marked if in room typeid. */
	private Object userProducts(StubServer.Req r) {
		User u = user(r.s("userid"));
		Room room = r.s("typeid") == null ? null : rooms.get(Integer.valueOf(r.s("typeid")));
		boolean inRoom = "true".equals(r.s("roomData"));
		List<Product> list = new ArrayList<Product>();
		for (Product p : newest(products.values())) {
			if (!p.deleted && p.userId == u.id && (!inRoom || room.productIds.contains(p.id))) {
				list.add(p);
			}
		}
		return productJsons(page(list, r), u, room);
	}

	private Object searchUserProducts(StubServer.Req r) {
		User u = user(r.s("uid"));
		Room room = r.s("typeid") == null ? null : rooms.get(Integer.valueOf(r.s("typeid")));
		List<Product> list = new ArrayList<Product>();
		for (Product p : newest(products.values())) {
			if (!p.deleted && p.userId == u.id && p.name.contains(r.s("key"))) {
				list.add(p);
			}
		}
		return productJsons(page(list, r), u, room);
	}

	/** The user's collection, the last collected first; a deleted treasure stays, marked isDel. */
	private Object collectedProducts(StubServer.Req r) {
		User u = user(r.s("userid"));
		String key = r.s("key");
		List<Product> list = new ArrayList<Product>();
		for (Link c : bySeq(collects)) {
			Product p = products.get(c.b);
			if (c.a == u.id && (empty(key) || p.name.contains(key))) {
				list.add(p);
			}
		}
		return productJsons(page(list, r), u, null);
	}

	/** type "1" collects, "2" gives it back. */
	private Object addCollect(StubServer.Req r) {
		User u = user(r.s("uid"));
		boolean add = "1".equals(r.s("type"));
		int pid = add ? liveProduct(r.s("pid")).id : Integer.parseInt(r.s("pid"));
		return toggle(collects, u.id, pid, add, "已经收藏过了", "还没有收藏");
	}

	/** type "5" likes or unlikes a dynamic; otherwise a reaction of level 1-3 on a product, withdrawn by repeating it. */
	private Object addLink(StubServer.Req r) {
		User u = user(r.s("uid"));
		boolean dynamic = "5".equals(r.s("type"));
		int target = dynamic ? liveDynamic(r.s("pid")).id : liveProduct(r.s("pid")).id;
		int level = dynamic ? 0 : r.s("level") == null ? 1 : Integer.parseInt(r.s("level"));
		Reaction old = reaction(u.id, target, dynamic);
		if (old != null && old.level == level) {
			reactions.remove(old);
			return "0";
		}
		if (old == null) {
			old = new Reaction();
			old.id = newId();
			old.userId = u.id;
			old.targetId = target;
			old.dynamic = dynamic;
			reactions.add(old);
		}
		old.level = level;
		old.time = now();
		old.seq = newId();
		return dynamic ? "1" : str(level);
	}

	private Object productState(StubServer.Req r) {
		User u = user(r.s("uid"));
		Product p = liveProduct(r.s("pid"));
		Reaction reaction = reaction(u.id, p.id, false);
		Map<String, Object> m = map();
		m.put("level", reaction == null ? 0 : reaction.level);
		m.put("collect", find(collects, u.id, p.id) != null);
		m.put("link", reaction != null);
		return m;
	}

	// ------------------------------------------------------------------ rooms

	/** Creates a room, or with rid renames it and replaces its treasures by array. */
	private Object saveRoom(StubServer.Req r) {
		User u = user(r.s("userid"));
		Room room;
		if (r.s("rid") != null) {
			room = ownRoom(u, r.s("rid"));
		} else {
			room = new Room();
			room.id = newId();
			room.userId = u.id;
			rooms.put(room.id, room);
		}
		room.name = r.s("name");
		room.productIds.clear();
		for (String id : stringList(r.s("array"))) {
			room.productIds.add(Integer.valueOf(id));
		}
		return userJson(u, u);
	}

	private Object deleteRoom(StubServer.Req r) {
		User u = user(r.s("userid"));
		rooms.remove(ownRoom(u, r.s("rid")).id);
		return userJson(u, u);
	}

	// ------------------------------------------------------------------ comments

	private Object commentList(StubServer.Req r) {
		int type = Integer.parseInt(r.s("type"));
		int target = Integer.parseInt(r.s("pid"));
		List<Comment> list = new ArrayList<Comment>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.type == type && c.targetId == target) {
				list.add(c);
			}
		}
		List<Object> result = new ArrayList<Object>();
		for (Comment c : page(list, r)) {
			result.add(commentJson(c));
		}
		return result;
	}

	/** Answers a list holding the new comment, which the app puts on top. */
	private Object addComment(StubServer.Req r) {
		User u = user(r.s("uid"));
		Comment c = new Comment();
		c.type = Integer.parseInt(r.s("type"));
		if (c.type == 1) {
			c.targetId = liveProduct(r.s("pid")).id;
		} else if (c.type == 4) {
			c.targetId = liveDynamic(r.s("pid")).id;
		} else {
			c.targetId = user(r.s("pid")).id;
		}
		c.id = newId();
		c.userId = u.id;
		c.content = r.s("content");
		c.reUid = empty(r.s("reUid")) ? null : user(r.s("reUid")).id;
		c.time = now();
		c.floor = 1;
		for (Comment other : comments) {
			if (other.type == c.type && other.targetId == c.targetId) {
				c.floor++;
			}
		}
		comments.add(c);
		List<Object> result = new ArrayList<Object>();
		result.add(commentJson(c));
		return result;
	}

	// ------------------------------------------------------------------ dynamics

	private Object addDynamic(StubServer.Req r) {
		User u = user(r.s("userid"));
		Dynamic d = new Dynamic();
		d.id = newId();
		d.userId = u.id;
		d.content = r.s("content");
		d.time = now();
		if ("true".equals(r.s("havePhoto"))) {
			d.images.addAll(stringList(r.s("urls")));
		}
		dynamics.put(d.id, d);
		return str(d.id);
	}

	/** dynamicType 0: one museum's dynamics (ownid the viewer); 1: everyone's; 2: the followed museums'. */
	private Object dynamicList(StubServer.Req r) {
		User u = user(r.s("uid"));
		int type = Integer.parseInt(r.s("dynamicType"));
		User viewer = type == 0 && r.s("ownid") != null ? userOrNull(r.s("ownid")) : u;
		List<Dynamic> list = new ArrayList<Dynamic>();
		for (Dynamic d : newest(dynamics.values())) {
			if (!d.deleted && (type == 1 || (type == 0 ? d.userId == u.id : find(follows, u.id, d.userId) != null))) {
				list.add(d);
			}
		}
		List<Object> result = new ArrayList<Object>();
		for (Dynamic d : page(list, r)) {
			result.add(dynamicJson(d, viewer));
		}
		return result;
	}

	private Object singleDynamic(StubServer.Req r) {
		List<Object> result = new ArrayList<Object>();
		result.add(dynamicJson(liveDynamic(r.s("id")), userOrNull(r.s("uid"))));
		return result;
	}

	/** Answers the deleted dynamic's id. */
	private Object deleteDynamic(StubServer.Req r) {
		User u = user(r.s("uid"));
		Dynamic d = liveDynamic(r.s("dynamicid"));
		if (d.userId != u.id) {
			throw new Fail("只能删除自己的动态");
		}
		d.deleted = true;
		return str(d.id);
	}

	// ------------------------------------------------------------------ follows and visitors

	/** type "1" follows, "2" unfollows. */
	private Object addFollow(StubServer.Req r) {
		User u = user(r.s("uid"));
		User to = user(r.s("touid"));
		if (u == to) {
			throw new Fail("不能关注自己");
		}
		return toggle(follows, u.id, to.id, "1".equals(r.s("type")), "已经关注过了", "还没有关注该馆");
	}

	/** fans: who follows uid (FansData); otherwise whom uid follows (FouseData). */
	private Object fans(StubServer.Req r, boolean fans) {
		User u = user(r.s("uid"));
		List<User> list = new ArrayList<User>();
		for (Link f : bySeq(follows)) {
			if ((fans ? f.b : f.a) == u.id) {
				list.add(users.get(fans ? f.a : f.b));
			}
		}
		List<Object> result = new ArrayList<Object>();
		for (User other : page(list, r)) {
			int count = productCount(other);
			result.add(fanJson(other, u, fans ? (Object) str(count) : (Object) count));
		}
		return result;
	}

	/** The museum's visitors, the latest first, each with the number of visits. */
	private Object visitors(StubServer.Req r) {
		User u = user(r.s("uid"));
		List<Link> list = new ArrayList<Link>();
		for (Link v : bySeq(visits)) {
			if (v.b == u.id) {
				list.add(v);
			}
		}
		List<Object> result = new ArrayList<Object>();
		for (Link v : page(list, r)) {
			result.add(fanJson(users.get(v.a), u, str(v.count)));
		}
		return result;
	}

	// ------------------------------------------------------------------ letters and messages

	/** Answers the stored letter with the client's localid as localId. */
	private Object sendLetter(StubServer.Req r) {
		User u = user(r.s("uid"));
		User to = user(r.s("touid"));
		Letter l = new Letter();
		l.id = newId();
		l.from = u.id;
		l.to = to.id;
		l.content = r.s("content");
		l.time = now();
		l.localId = Long.parseLong(r.s("localid"));
		letters.add(l);
		return letterJson(l);
	}

	/** The letters between uid and touid, the newest first; those to uid are now read. */
	private Object letterList(StubServer.Req r) {
		int a = user(r.s("uid")).id;
		int b = user(r.s("touid")).id;
		List<Letter> list = new ArrayList<Letter>();
		for (int i = letters.size() - 1; i >= 0; i--) {
			Letter l = letters.get(i);
			if ((l.from == a && l.to == b) || (l.from == b && l.to == a)) {
				list.add(l);
				if (l.to == a) {
					l.read = true;
				}
			}
		}
		List<Object> result = new ArrayList<Object>();
		for (Letter l : page(list, r)) {
			result.add(letterJson(l));
		}
		return result;
	}

	/** type "1": reactions and likes received; "2": comments received; "3": letter threads. */
	private Object messages(StubServer.Req r) {
		User u = user(r.s("ownid"));
		String type = r.s("type");
		List<Map<String, Object>> list;
		if ("1".equals(type)) {
			list = praiseMessages(u);
		} else if ("2".equals(type)) {
			list = commentMessages(u);
		} else if ("3".equals(type)) {
			list = letterMessages(u);
		} else {
			throw new Fail("没有这类消息");
		}
		return page(list, r);
	}

	private List<Map<String, Object>> praiseMessages(User u) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Reaction re : bySeqReactions()) {
			int owner = re.dynamic ? dynamics.get(re.targetId).userId : products.get(re.targetId).userId;
			if (owner != u.id || re.userId == u.id) {
				continue;
			}
			Map<String, Object> m = messageOf(re.id, users.get(re.userId), re.time);
			m.put("pid", re.targetId);
			if (re.dynamic) {
				Dynamic d = dynamics.get(re.targetId);
				m.put("type", 11);
				m.put("pName", d.deleted ? null : d.content);
				m.put("pPhoto", d.deleted || d.images.isEmpty() ? "" : url(d.images.get(0)));
			} else {
				Product p = products.get(re.targetId);
				m.put("type", 1);
				m.put("level", re.level);
				m.put("pName", p.name);
				m.put("pPhoto", firstImage(p));
			}
			list.add(m);
		}
		return list;
	}

	/** Comments on the user's treasures and dynamics, and replies to the user. */
	private List<Map<String, Object>> commentMessages(User u) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.type == 3 || c.userId == u.id) {
				continue;
			}
			Product p = c.type == 1 ? products.get(c.targetId) : null;
			Dynamic d = c.type == 4 ? dynamics.get(c.targetId) : null;
			int owner = p != null ? p.userId : d.userId;
			if (owner != u.id && (c.reUid == null || c.reUid != u.id)) {
				continue;
			}
			Map<String, Object> m = messageOf(c.id, users.get(c.userId), c.time);
			m.put("type", p != null ? 2 : 21);
			m.put("productid", c.targetId);
			m.put("content", c.content);
			if (c.reUid != null) {
				m.put("reuid", str(c.reUid));
				m.put("reName", users.get(c.reUid).name);
			}
			if (p != null) {
				m.put("pName", p.name);
				m.put("pPhoto", firstImage(p));
			} else {
				m.put("pName", d.content);
				m.put("pPhoto", d.deleted ? "" : d.images.isEmpty() ? avatar(users.get(d.userId)) : url(d.images.get(0)));
			}
			list.add(m);
		}
		return list;
	}

	/** One entry per correspondent: the last letter and how many of theirs are unread. */
	private List<Map<String, Object>> letterMessages(User u) {
		Map<Integer, Map<String, Object>> threads = new LinkedHashMap<Integer, Map<String, Object>>();
		for (int i = letters.size() - 1; i >= 0; i--) {
			Letter l = letters.get(i);
			if (l.from != u.id && l.to != u.id) {
				continue;
			}
			int other = l.from == u.id ? l.to : l.from;
			Map<String, Object> m = threads.get(other);
			if (m == null) {
				m = messageOf(other, users.get(other), l.time);
				m.put("type", 3);
				m.put("content", l.content);
				m.put("unReadNum", 0);
				threads.put(other, m);
			}
			if (l.to == u.id && !l.read) {
				m.put("unReadNum", (Integer) m.get("unReadNum") + 1);
			}
		}
		return new ArrayList<Map<String, Object>>(threads.values());
	}

	private Map<String, Object> messageOf(int id, User from, long time) {
		Map<String, Object> m = map();
		m.put("id", id);
		m.put("uid", from.id);
		m.put("uName", from.name);
		m.put("uPhoto", avatar(from));
		m.put("addtime", time);
		return m;
	}

	// ------------------------------------------------------------------ search

	/** Counts the key for the hot keys, then pages the treasures (ptype "1") and dynamics (dtype "1") holding it. */
	private Object search(StubServer.Req r) {
		User viewer = userOrNull(r.s("uid"));
		String key = r.s("key");
		if (pageNo(r) == 1) {
			Integer count = hotKeys.get(key);
			hotKeys.put(key, count == null ? 1 : count + 1);
		}
		List<Product> found = new ArrayList<Product>();
		for (Product p : newest(products.values())) {
			if (!p.deleted && (p.name.contains(key) || p.content.contains(key) || typeNames(p).contains(key))) {
				found.add(p);
			}
		}
		List<Dynamic> foundDynamics = new ArrayList<Dynamic>();
		for (Dynamic d : newest(dynamics.values())) {
			if (!d.deleted && d.content.contains(key)) {
				foundDynamics.add(d);
			}
		}
		Map<String, Object> m = map();
		m.put("pnum", found.size());
		m.put("dnum", foundDynamics.size());
		m.put("product", "1".equals(r.s("ptype")) ? productJsons(page(found, r), viewer, null) : new ArrayList<Object>());
		List<Object> dynamicList = new ArrayList<Object>();
		if ("1".equals(r.s("dtype"))) {
			for (Dynamic d : page(foundDynamics, r)) {
				dynamicList.add(dynamicJson(d, viewer));
			}
		}
		m.put("dynamic", dynamicList);
		return m;
	}

	/** The ten keys searched most (seeded keys count from zero). */
	private Object searchKeys() {
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(hotKeys.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue() - a.getValue();
			}
		});
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < entries.size() && i < 10; i++) {
			keys.add(entries.get(i).getKey());
		}
		return keys;
	}

	// ------------------------------------------------------------------ uploads, reports, versions, cities

	/** One fresh file name per requested temp name, and a token to upload them with. */
	private Object uploadToken(StubServer.Req r) {
		if (refuseUploads) {
			throw new Fail("上传凭证获取失败");
		}
		List<String> names = new ArrayList<String>();
		for (String temp : stringList(r.s("name"))) {
			names.add(r.s("typeid") + "_" + newId() + extension(temp));
		}
		Map<String, Object> m = map();
		m.put("token", qiniu.token(now() + 3600));
		m.put("names", names);
		return m;
	}

	/** Stores the uploaded files and answers the first one's address. */
	private Object addFile(StubServer.Req r) {
		if (r.files.isEmpty()) {
			throw new Fail("没有收到文件");
		}
		String first = null;
		for (StubServer.Part part : r.files) {
			String name = storeUpload("file", part);
			first = first == null ? name : first;
		}
		return url(first);
	}

	private Object complain(StubServer.Req r) {
		Map<String, Object> m = map();
		m.put("id", newId());
		m.put("uid", r.s("uid"));
		m.put("content", r.s("content"));
		m.put("class", r.s("class"));
		m.put("pid", r.s("pid"));
		List<String> photos = new ArrayList<String>();
		for (StubServer.Part part : r.files) {
			photos.add(url(storeUpload("complain", part)));
		}
		m.put("photos", photos);
		complaints.add(m);
		return str((Integer) m.get("id"));
	}

	private Object suggest(StubServer.Req r) {
		Map<String, Object> m = map();
		m.put("id", newId());
		m.put("content", r.s("content"));
		m.put("class", r.s("class"));
		m.put("contact", r.s("contact"));
		suggestions.add(m);
		return str((Integer) m.get("id"));
	}

	private Object submitError(StubServer.Req r) {
		errorReports.add(r.s("data"));
		return str(errorReports.size());
	}

	/** Every version newer than code, the newest first; one is forced if a version up to it is. */
	private Object update(StubServer.Req r) {
		int code = Integer.parseInt(r.s("code"));
		List<Version> newer = new ArrayList<Version>();
		for (Version v : versions) {
			if (v.code > code) {
				newer.add(v);
			}
		}
		Collections.sort(newer, new Comparator<Version>() {
			@Override
			public int compare(Version a, Version b) {
				return b.code - a.code;
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (Version v : newer) {
			boolean force = false;
			for (Version other : newer) {
				force |= other.force && other.code <= v.code;
			}
			Map<String, Object> m = map();
			m.put("id", str(v.id));
			m.put("version_code", str(v.code));
			m.put("content", v.content);
			m.put("download_url", url(v.file));
			m.put("force", force);
			list.add(m);
		}
		return list;
	}

	private Object cityData() {
		Map<String, Object> m = map();
		List<Object> nationList = new ArrayList<Object>();
		for (String[] n : nations) {
			Map<String, Object> nm = map();
			nm.put("id", n[0]);
			nm.put("name", n[1]);
			nationList.add(nm);
		}
		List<Object> provinceList = new ArrayList<Object>();
		for (String[] p : provinces) {
			Map<String, Object> pm = map();
			pm.put("id", p[0]);
			pm.put("name", p[1]);
			pm.put("nid", p[2]);
			provinceList.add(pm);
		}
		List<Object> cityList = new ArrayList<Object>();
		for (String[] c : cities) {
			Map<String, Object> cm = map();
			cm.put("name", c[0]);
			cm.put("pid", c[1]);
			cityList.add(cm);
		}
		m.put("nation", nationList);
		m.put("province", provinceList);
		m.put("city", cityList);
		return m;
	}

	private void seedCities() {
		String[][] data = {
				{ "中国", "北京市", "东城区,西城区,朝阳区,海淀区", "上海市", "黄浦区,徐汇区,浦东新区",
						"广东省", "广州市,深圳市,珠海市", "浙江省", "杭州市,宁波市,温州市", "江苏省", "南京市,苏州市" },
				{ "美国", "加利福尼亚州", "洛杉矶,旧金山", "纽约州", "纽约" },
				{ "日本", "东京都", "新宿区,涩谷区", "大阪府", "大阪市" } };
		for (String[] nation : data) {
			String nid = str(newId());
			nations.add(new String[] { nid, nation[0] });
			for (int i = 1; i < nation.length; i += 2) {
				String pid = str(newId());
				provinces.add(new String[] { pid, nation[i], nid });
				for (String city : nation[i + 1].split(",")) {
					cities.add(new String[] { city, pid });
				}
			}
		}
	}

	// ------------------------------------------------------------------ seeding (StubServer)

	String addCategory(String name, String... configureNames) {
		Category c = new Category();
		c.id = newId();
		c.name = name;
		for (String conf : configureNames) {
			c.configures.add(new String[] { str(newId()), conf });
		}
		categories.put(c.id, c);
		return str(c.id);
	}

	String addUser(String phone, String md5Password, String name) {
		User u = new User();
		u.id = newId();
		u.phone = phone;
		u.psw = md5Password;
		u.name = name;
		users.put(u.id, u);
		return str(u.id);
	}

	String addProduct(String userId, String name, String categoryId, byte[] image) {
		Product p = new Product();
		p.id = newId();
		p.userId = user(userId).id;
		p.time = now();
		p.name = name;
		p.content = name;
		p.issale = "0";
		p.price = "";
		p.num = "1";
		p.unit = "件";
		p.typeIds.add(Integer.valueOf(categoryId));
		Image img = new Image();
		img.id = newId();
		img.name = "product_" + p.id + (Images.isPng(image) ? ".png" : ".jpg");
		files.put(img.name, image);
		int[] size = Images.size(image);
		img.width = size[0];
		img.height = size[1];
		p.images.add(img);
		products.put(p.id, p);
		return str(p.id);
	}

	void addAttribute(String productId, String name, String value) {
		products.get(Integer.valueOf(productId)).attrs.add(new String[] { str(newId()), CUSTOM_CONID, name, value });
	}

	void addLink(String kind, String a, String b) {
		link("follow".equals(kind) ? follows : collects, user(a).id, Integer.parseInt(b));
	}

	String addRoom(String userId, String name, String... productIds) {
		Room room = new Room();
		room.id = newId();
		room.userId = user(userId).id;
		room.name = name;
		for (String id : productIds) {
			room.productIds.add(Integer.valueOf(id));
		}
		rooms.put(room.id, room);
		return str(room.id);
	}

	void addVersion(int code, String name, String content, boolean force) {
		Version v = new Version();
		v.id = newId();
		v.code = code;
		v.name = name;
		v.content = content;
		v.force = force;
		v.file = "collection_" + code + ".apk";
		files.put(v.file, Images.packageFile(name));
		versions.add(v);
	}

	// ------------------------------------------------------------------ JSON of records

	/** UserData; a viewer other than the user sees the phone only as the user's phone_setting allows. */
	private Map<String, Object> userJson(User u, User viewer) {
		Map<String, Object> m = map();
		m.put("id", str(u.id));
		m.put("name", u.name);
		m.put("image", avatar(u));
		m.put("museum", u.museum);
		m.put("museum_sign", u.sign); // no request sets a museum sign of its own: the user's sign stands for it
		m.put("museum_photo", u.museumPhoto);
		m.put("sign", u.sign);
		m.put("birthday", u.birthday);
		m.put("sex", u.sex);
		m.put("country", u.country);
		m.put("province", u.province);
		m.put("city", u.city);
		if (phoneVisible(u, viewer)) {
			m.put("phone", u.phone);
		}
		Set<Integer> visitors = new HashSet<Integer>();
		for (Link v : visits) {
			if (v.b == u.id) {
				visitors.add(v.a);
			}
		}
		m.put("view_num", visitors.size());
		m.put("follow_num", countLinks(follows, u.id, true));
		m.put("fans_num", countLinks(follows, u.id, false));
		m.put("product_num", productCount(u));
		m.put("collect_num", countLinks(collects, u.id, true));
		int dynamicNum = 0;
		for (Dynamic d : dynamics.values()) {
			dynamicNum += !d.deleted && d.userId == u.id ? 1 : 0;
		}
		m.put("dynamic_num", dynamicNum);
		List<Object> roomList = new ArrayList<Object>();
		for (Room room : rooms.values()) {
			if (room.userId == u.id) {
				Map<String, Object> rm = map();
				rm.put("id", str(room.id));
				rm.put("name", room.name);
				rm.put("num", str(room.productIds.size()));
				roomList.add(rm);
			}
		}
		m.put("product_room", roomList);
		m.put("collect", viewer != null && viewer != u && find(follows, viewer.id, u.id) != null);
		m.put("haveQQ", u.qqId != null);
		m.put("haveWechat", u.wechatId != null);
		m.put("qq_name", u.qqName);
		m.put("weixin_name", u.wechatName);
		m.put("phone_setting", u.phoneSetting);
		m.put("message_sound", u.messageSound);
		return m;
	}

	private List<Object> productJsons(List<Product> list, User viewer, Room room) {
		List<Object> result = new ArrayList<Object>();
		for (Product p : list) {
			result.add(productJson(p, viewer, room));
		}
		return result;
	}

	/** ProductData (its @SerializedName keys); level holds the count of each reaction level. */
	private Map<String, Object> productJson(Product p, User viewer, Room room) {
		User owner = users.get(p.userId);
		Map<String, Object> m = map();
		m.put("id", str(p.id));
		m.put("name", p.name);
		m.put("username", owner.name);
		m.put("price", p.price);
		m.put("issale", p.issale);
		m.put("userid", str(owner.id));
		m.put("usericon", avatar(owner));
		m.put("content", p.content);
		m.put("contact", p.contact);
		List<Object> configures = new ArrayList<Object>();
		for (String[] attr : p.attrs) {
			Map<String, Object> cm = map();
			cm.put("id", attr[0]);
			cm.put("conid", attr[1]);
			cm.put("name", attr[2]);
			cm.put("value", attr[3]);
			cm.put("pid", str(p.id));
			configures.add(cm);
		}
		m.put("con_configure", configures);
		List<Object> types = new ArrayList<Object>();
		for (Integer typeId : p.typeIds) {
			Map<String, Object> tm = map();
			tm.put("id", str(typeId));
			tm.put("name", categories.get(typeId).name);
			types.add(tm);
		}
		m.put("type_content", types);
		m.put("addtime", str(p.time));
		m.put("hot", str(hot(p)));
		m.put("num", p.num);
		m.put("unit", p.unit);
		List<Integer> levels = new ArrayList<Integer>();
		levels.add(0);
		levels.add(0);
		levels.add(0);
		boolean linked = false;
		for (Reaction re : reactions) {
			if (!re.dynamic && re.targetId == p.id) {
				levels.set(re.level - 1, levels.get(re.level - 1) + 1);
				linked |= viewer != null && re.userId == viewer.id;
			}
		}
		m.put("level", levels);
		m.put("drool_num", levels.get(0) + levels.get(1) + levels.get(2));
		m.put("dis_num", commentCount(1, p.id));
		List<String> images = new ArrayList<String>();
		List<Object> infos = new ArrayList<Object>();
		List<String> imageIds = new ArrayList<String>();
		for (Image image : p.images) {
			images.add(url(image.name));
			Map<String, Object> im = map();
			im.put("width", image.width);
			im.put("height", image.height);
			infos.add(im);
			imageIds.add(str(image.id));
		}
		m.put("thumb", images.isEmpty() ? null : images.get(0));
		m.put("images", images);
		m.put("imagesinfo", infos);
		m.put("imageids", imageIds);
		m.put("deListIds", new ArrayList<String>());
		m.put("isCollect", viewer != null && find(collects, viewer.id, p.id) != null);
		m.put("isLink", linked);
		m.put("state", phoneVisible(owner, viewer));
		m.put("isInRoom", room != null && room.productIds.contains(p.id));
		m.put("isDel", p.deleted);
		return m;
	}

	private Map<String, Object> dynamicJson(Dynamic d, User viewer) {
		User owner = users.get(d.userId);
		Map<String, Object> m = map();
		m.put("id", str(d.id));
		m.put("uid", str(owner.id));
		m.put("url", avatar(owner));
		m.put("name", owner.name);
		m.put("content", d.content);
		m.put("time", d.time);
		List<String> images = new ArrayList<String>();
		for (String name : d.images) {
			images.add(url(name));
		}
		m.put("images", images);
		int likes = 0;
		boolean linked = false;
		for (Reaction re : reactions) {
			if (re.dynamic && re.targetId == d.id) {
				likes++;
				linked |= viewer != null && re.userId == viewer.id;
			}
		}
		m.put("link", linked);
		m.put("link_num", likes);
		m.put("dis_num", commentCount(4, d.id));
		m.put("del", d.deleted);
		return m;
	}

	private Map<String, Object> commentJson(Comment c) {
		User u = users.get(c.userId);
		Map<String, Object> m = map();
		m.put("userId", str(u.id));
		m.put("userName", u.name);
		m.put("userUrl", avatar(u));
		m.put("content", c.content);
		m.put("time", c.time);
		m.put("floor", c.floor);
		if (c.reUid != null) {
			m.put("replyUserId", str(c.reUid));
			m.put("replyUserName", users.get(c.reUid).name);
		}
		return m;
	}

	private Map<String, Object> letterJson(Letter l) {
		User from = users.get(l.from);
		Map<String, Object> m = map();
		m.put("id", str(l.id));
		m.put("uid", str(from.id));
		m.put("uname", from.name);
		m.put("uPhoto", avatar(from));
		m.put("content", l.content);
		m.put("time", l.time);
		m.put("localId", l.localId);
		return m;
	}

	/** FansData / FouseData of other, as listed on the museum of owner. */
	private Map<String, Object> fanJson(User other, User owner, Object num) {
		Map<String, Object> m = map();
		m.put("id", other.id);
		m.put("name", other.name);
		m.put("photo", avatar(other));
		m.put("museum", other.museum);
		m.put("sign", other.sign);
		m.put("phone_state", phoneVisible(other, owner) ? "1" : "0");
		m.put("museum_sign", other.sign);
		m.put("num", num);
		return m;
	}

	// ------------------------------------------------------------------ helpers

	private User user(String id) {
		User u = userOrNull(id);
		if (u == null) {
			throw new Fail("用户不存在");
		}
		return u;
	}

	private User userOrNull(String id) {
		return empty(id) ? null : users.get(Integer.valueOf(id));
	}

	private User userByPhone(String phone) {
		for (User u : users.values()) {
			if (phone != null && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	/** type "1" is QQ, anything else WeChat (LoginFragment). */
	private User userByThird(String type, String thirdId) {
		for (User u : users.values()) {
			if (thirdId != null && thirdId.equals("1".equals(type) ? u.qqId : u.wechatId)) {
				return u;
			}
		}
		return null;
	}

	private static void setThird(User u, String type, String thirdId, String name) {
		if ("1".equals(type)) {
			u.qqId = thirdId;
			u.qqName = name;
		} else {
			u.wechatId = thirdId;
			u.wechatName = name;
		}
	}

	/** "" for a deleted treasure: the message screens then say it was deleted. */
	private String firstImage(Product p) {
		return p.deleted || p.images.isEmpty() ? "" : url(p.images.get(0).name);
	}

	private String avatar(User u) {
		return u.image != null ? u.image : url(defaultAvatar);
	}

	/** phone_setting 0: everyone sees the phone; 1: museums following each other; 2: only the owner. */
	private boolean phoneVisible(User owner, User viewer) {
		if (owner.phone == null) {
			return false;
		}
		if (viewer == owner || owner.phoneSetting == 0) {
			return true;
		}
		return owner.phoneSetting == 1 && viewer != null && find(follows, viewer.id, owner.id) != null
				&& find(follows, owner.id, viewer.id) != null;
	}

	private Product liveProduct(String id) {
		Product p = products.get(Integer.valueOf(id));
		if (p == null || p.deleted) {
			throw new Fail("该藏品已删除");
		}
		return p;
	}

	private Product ownProduct(User u, String id) {
		Product p = liveProduct(id);
		if (p.userId != u.id) {
			throw new Fail("只能修改自己的藏品");
		}
		return p;
	}

	private Dynamic liveDynamic(String id) {
		Dynamic d = dynamics.get(Integer.valueOf(id));
		if (d == null || d.deleted) {
			throw new Fail("该动态已删除");
		}
		return d;
	}

	private Room ownRoom(User u, String id) {
		Room room = rooms.get(Integer.valueOf(id));
		if (room == null || room.userId != u.id) {
			throw new Fail("展厅不存在");
		}
		return room;
	}

	private Reaction reaction(int userId, int target, boolean dynamic) {
		for (Reaction re : reactions) {
			if (re.userId == userId && re.targetId == target && re.dynamic == dynamic) {
				return re;
			}
		}
		return null;
	}

	private List<Reaction> bySeqReactions() {
		List<Reaction> list = new ArrayList<Reaction>(reactions);
		Collections.sort(list, new Comparator<Reaction>() {
			@Override
			public int compare(Reaction a, Reaction b) {
				return Long.compare(b.seq, a.seq);
			}
		});
		return list;
	}

	private Link find(List<Link> links, int a, int b) {
		for (Link l : links) {
			if (l.a == a && l.b == b) {
				return l;
			}
		}
		return null;
	}

	/** Adds the link a to b, or takes it back; answers "1" or "0", and fails when there is nothing to do. */
	private Object toggle(List<Link> links, int a, int b, boolean add, String already, String missing) {
		Link l = find(links, a, b);
		if (add) {
			if (l != null) {
				throw new Fail(already);
			}
			link(links, a, b);
			return "1";
		}
		if (l == null) {
			throw new Fail(missing);
		}
		links.remove(l);
		return "0";
	}

	private Link link(List<Link> links, int a, int b) {
		Link l = new Link();
		l.a = a;
		l.b = b;
		l.time = now();
		l.seq = newId();
		links.add(l);
		return l;
	}

	/** The links, the most recently made or renewed first. */
	private static List<Link> bySeq(List<Link> links) {
		List<Link> list = new ArrayList<Link>(links);
		Collections.sort(list, new Comparator<Link>() {
			@Override
			public int compare(Link x, Link y) {
				return Long.compare(y.seq, x.seq);
			}
		});
		return list;
	}

	private static int countLinks(List<Link> links, int id, boolean from) {
		int n = 0;
		for (Link l : links) {
			n += (from ? l.a : l.b) == id ? 1 : 0;
		}
		return n;
	}

	private int productCount(User u) {
		int n = 0;
		for (Product p : products.values()) {
			n += !p.deleted && p.userId == u.id ? 1 : 0;
		}
		return n;
	}

	private int commentCount(int type, int target) {
		int n = 0;
		for (Comment c : comments) {
			n += c.type == type && c.targetId == target ? 1 : 0;
		}
		return n;
	}

	/** Popularity: reactions, comments and collections. */
	private int hot(Product p) {
		int n = commentCount(1, p.id);
		for (Reaction re : reactions) {
			n += !re.dynamic && re.targetId == p.id ? 1 : 0;
		}
		for (Link c : collects) {
			n += c.b == p.id ? 1 : 0;
		}
		return n;
	}

	private String typeNames(Product p) {
		StringBuilder sb = new StringBuilder();
		for (Integer id : p.typeIds) {
			sb.append(categories.get(id).name).append(',');
		}
		return sb.toString();
	}

	/** The records in reverse order of creation. */
	private static <T> List<T> newest(Collection<T> values) {
		List<T> list = new ArrayList<T>(values);
		Collections.reverse(list);
		return list;
	}

	private static int pageNo(StubServer.Req r) {
		return r.s("page") == null ? 1 : Integer.parseInt(r.s("page"));
	}

	/** The page asked for by page (from 1) and pagesize; all of it without them. */
	private static <T> List<T> page(List<T> list, StubServer.Req r) {
		if (r.s("pagesize") == null) {
			return list;
		}
		int size = Integer.parseInt(r.s("pagesize"));
		int from = Math.min((pageNo(r) - 1) * size, list.size());
		return new ArrayList<T>(list.subList(from, Math.min(from + size, list.size())));
	}

	private String storeUpload(String prefix, StubServer.Part part) {
		String name = prefix + "_" + newId() + extension(part.filename == null ? "" : part.filename);
		files.put(name, part.data);
		return name;
	}

	private List<String> stringList(String json) {
		if (empty(json)) {
			return new ArrayList<String>();
		}
		return gson.fromJson(json, new TypeToken<List<String>>() {
		}.getType());
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** ".jpg" when the name has no extension. */
	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? ".jpg" : name.substring(dot);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static String str(long n) {
		return String.valueOf(n);
	}

	private static Map<String, Object> map() {
		return new LinkedHashMap<String, Object>();
	}
}
