/*
 * ContentServer: a test/dev stand-in for the canon content API, run in-process on the JDK
 * HttpServer. It serves a small built-in data set: four hosted Taisho-style works (T0262 has 4 juans and
 * a 32-entry TOC), two unhosted catalog entries, 60 generated unhosted entries in category 3 for paging,
 * and two small dictionaries. Every answer (manifest, juan, toc, fts, dict, and the gzip
 * catalog/work/dict packs) is computed from that data set; no response is canned. Pack bytes are
 * deterministic gzip, so sizes and sha256 are stable for a given data version.
 */
package com.fenvazo.canon.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Serves a fixed in-memory set of canon works and dictionary entries as JSON and gzip packs over
 * the JDK HttpServer on 127.0.0.1. The constructor splits each hosted text into heading, byline,
 * paragraph and verse blocks marked every 17 characters; rebuild() renders catalog, dictionary and
 * per-work packs named by dv, rerun on each setDataVersion so names and sha256 values follow it.
 * handle() answers the /api/v1 manifest, dict, fts, toc and juan routes from those blocks and
 * serves other paths from the pack map, honouring single byte ranges. requestCount and corruptPack
 * let a test count requests and flip one byte of a served pack.
 */
public final class ContentServer {
    private record R(char k, String s) {}                       // run: t = text, l = line mark, n = note
    private record B(String k, int lv, List<R> x, List<List<R>> lines) {}
    private record W(String id, String title, String alias, String byline, int[] cats, String simp, String py,
                     int juanCount, int chars, List<List<B>> juans) {}  // juans == null: not hosted
    private record E(int d, String w, String html) {}

    private static final String[] CATS = {"阿含部", "般若部", "法華部", "經集部", "密教部", "諸宗部"};
    private static final String[] DICTS = {"", "佛光大辭典", "丁福保佛學大辭典"};
    private static final String DEL = " \u3000\t\n，。、；：「」『』！？（）《》〈〉—…·,.;:!?()";
    private static final String PACKS = "/packs/", WORK_BASE = "/packs/work/";
    private final List<W> works = new ArrayList<>();
    private final Map<String, W> byId = new HashMap<>();
    private final List<E> entries = new ArrayList<>();
    private final Queue<String> log = new ConcurrentLinkedQueue<>();
    private final Set<String> corrupt = ConcurrentHashMap.newKeySet();
    private volatile String dv = "2025.01";
    private volatile Map<String, byte[]> files = Map.of();      // served path -> exact bytes
    private HttpServer server;
    private int port;
    private ExecutorService pool;

    public ContentServer() {
        String by = "後秦 鳩摩羅什譯", ag = "後秦 佛陀耶舍共竺佛念譯";
        hosted("T0001", "長阿含經", "長阿含", ag, new int[]{0}, "长阿含经", "changahanjing", 1, new String[][]{
            {"#2（一）第一分初大本經第一", "如是我聞：一時，佛在舍衛國祇樹花林窟，與大比丘眾千二百五十人俱。時，諸比丘於乞食後集花林堂，各共議言。{花林窟：宋、元、明三本作「華林窟」。}",
             ">過去九十一，|時有毘婆尸，|次有佛名尸，|三十一劫中。", "爾時，世尊天耳清淨，聞諸比丘作如是議，即詣花林堂。"},
            {"#2（二）第一分遊行經第二初", "如是我聞：一時，佛在羅閱祇耆闍崛山中，與大比丘眾千二百五十人俱。是時，摩竭王阿闍世欲伐跋祇。"},
            {"#2遊行經第二中", "爾時，世尊告阿難：「俱詣拘利村。」即受教行。{拘利村：巴利本作 Koṭigāma。}", ">諸行無常，|是生滅法，|生滅滅已，|寂滅為樂。"}});
        hosted("T0235", "金剛般若波羅蜜經", "金剛經", by, new int[]{1}, "金刚般若波罗蜜经", "jingangbanruoboluomijing", 748, new String[][]{{
            "如是我聞：一時，佛在舍衛國祇樹給孤獨園，與大比丘眾千二百五十人俱。爾時，世尊著衣持鉢，入城乞食。",
            "時，長老須菩提在大眾中即從座起，合掌恭敬而白佛言：「希有！世尊！如來善護念諸菩薩。」",
            "佛告須菩提：「凡所有相，皆是虛妄。若見諸相非相，則見如來。」{虛妄：明本作「虛忘」。}", "「不應住色生心，不應住聲香味觸法生心，應無所住而生其心。」",
            ">一切有為法，|如夢幻泡影，|如露亦如電，|應作如是觀。", "佛說是經已，長老須菩提及諸比丘，聞佛所說，皆大歡喜，信受奉行。"}});
        hosted("T0251", "般若波羅蜜多心經", "心經", "唐 玄奘譯", new int[]{1}, "般若波罗蜜多心经", "banruoboluomiduoxinjing", 848, new String[][]{{
            "觀自在菩薩行深般若波羅蜜多時，照見五蘊皆空，度一切苦厄。", "舍利子！色不異空，空不異色；色即是空，空即是色。受想行識，亦復如是。{五蘊：色、受、想、行、識。}",
            "故知般若波羅蜜多，是大神咒，是無上咒，能除一切苦，真實不虛。", ">揭帝揭帝|般羅揭帝|般羅僧揭帝|菩提僧莎訶"}});
        String[] pin = ("序 方便 譬喻 信解 藥草喻 授記 化城喻 五百弟子受記 授學無學人記 法師 見寶塔 提婆達多 勸持 安樂行 從地涌出 如來壽量 分別功德 隨喜功德 "
            + "法師功德 常不輕菩薩 如來神力 囑累 藥王菩薩本事 妙音菩薩 觀世音菩薩普門 陀羅尼 妙莊嚴王本事 普賢菩薩勸發").split(" ");
        String[] pool = {"爾時世尊告舍利弗：「諸佛智慧甚深無量，其智慧門難解難入。」是名X品。", "爾時佛告諸菩薩及一切大眾：「諸善男子！汝等當信解如來誠諦之語。」",
            "若有善男子、善女人，聞是X品，一心受持，是人功德無量無邊。", "舍利弗！如來但以一佛乘故為眾生說法，無有餘乘，若二若三。"};
        String[][] lotus = new String[4][];
        for (int j = 0; j < 4; j++) {
            List<String> s = new ArrayList<>();
            for (int i = j * 7; i < j * 7 + 7; i++) {
                s.add("#2" + pin[i] + "品第" + num(i + 1, false));
                s.add((i == 0 ? "如是我聞：一時，佛住王舍城耆闍崛山中，與大比丘眾萬二千人俱。{耆闍崛山：此云靈鷲山。}" : "") + pool[i % 4].replace("X", pin[i]));
                if (i == j * 7) s.add(">諸法從本來，|常自寂滅相，|佛子行道已，|來世得作佛。");
            }
            lotus[j] = s.toArray(new String[0]);
        }
        hosted("T0262", "妙法蓮華經", "法華經", by, new int[]{2}, "妙法莲华经", "miaofalianhuajing", 1, lotus);
        add(new W("T0945", "大佛頂如來密因修證了義諸菩薩萬行首楞嚴經", "楞嚴經", "唐 般剌蜜帝譯", new int[]{4},
            "大佛顶如来密因修证了义诸菩萨万行首楞严经", "dafodingrulaimiyinxiuzhengliaoyizhupusawanxingshoulengyanjing", 10, 62000, null));
        for (int n = 1; n <= 60; n++)
            add(new W("T" + (999 + n), "雜經第" + num(n, false), null, "失譯", new int[]{3}, "杂经第" + num(n, false), "zajingdi" + num(n, true), 1, 800 + 13 * n, null));
        add(new W("T2008", "六祖大師法寶壇經", "壇經", "元 宗寶編", new int[]{5}, "六祖大师法宝坛经", "liuzudashifabaotanjing", 1, 21000, null));
        dict(1, "般若", "bōrě", "梵語 <span class=\"skt\">prajñā</span>。譯作<span class=\"gloss\">智慧</span>。<br>又作波若。", "大智度論卷四十三");
        dict(1, "般若波羅蜜", "bōrě bōluómì", "六波羅蜜之一。意譯為<span class=\"gloss\">智度</span>。參見<span class=\"ref\">般若</span>。", "大品般若經卷一");
        dict(1, "菩薩", "púsà", "梵語 <span class=\"skt\">bodhisattva</span>。意譯為<span class=\"gloss\">覺有情</span>。", "佛地經論卷二");
        dict(1, "涅槃", "nièpán", "梵語 <span class=\"skt\">nirvāṇa</span>。意譯為<span class=\"gloss\">滅度</span>、圓寂。", "雜阿含經卷十八");
        dict(1, "如是我聞", "rúshì wǒwén", "經首之語。<span class=\"gloss\">我聞</span>即阿難自謂親從佛聞。", "大智度論卷一");
        dict(1, "舍利弗", "shèlìfú", "梵名 <span class=\"skt\">Śāriputra</span>。佛陀十大弟子之一，<span class=\"gloss\">智慧第一</span>。", "增一阿含經卷三");
        dict(2, "般若", "", "（術語）Prajñā，譯曰智慧。&lt;智度論&gt;曰：般若者，智慧中最為第一。", "丁福保 佛學大辭典");
        dict(2, "菩薩", "", "（術語）具名菩提薩埵 Bodhisattva。", "丁福保 佛學大辭典");
        dict(2, "涅槃", "", "（術語）Nirvāṇa，舊稱泥洹。譯曰滅度、寂滅。", "丁福保 佛學大辭典");
        works.sort(Comparator.comparing(W::id));
        rebuild();
    }

    /** Binds 127.0.0.1 on [port] (0: a free one). */
    public synchronized void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            this.port = server.getAddress().getPort();
        } catch (IOException e) { throw new IllegalStateException(e); }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "content-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); pool.shutdownNow(); server = null; }
    }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port; }

    /** Requests so far whose decoded path starts with pathPrefix (404s included). */
    public int requestCount(String pathPrefix) {
        int n = 0;
        for (String p : log) if (p.startsWith(pathPrefix)) n++;
        return n;
    }

    public synchronized void setDataVersion(String v) { dv = v; rebuild(); }

    /** id: a work id, "catalog", or "dict"/"__dict__". */
    public void corruptPack(String id, boolean on) {
        String k = id.equals("__dict__") ? "dict" : id;
        if (on) corrupt.add(k); else corrupt.remove(k);
    }

    // ---- data set construction ----

    private void add(W w) { works.add(w); byId.put(w.id, w); }

    private void dict(int d, String w, String py, String body, String src) {
        entries.add(new E(d, w, "<p><span class=\"hw\">" + w + "</span>" + (py.isEmpty() ? "" : " <span class=\"py\">" + py + "</span>")
            + "</p><p>" + body + "</p><p class=\"src\">【出處】" + src + "</p>"));
    }

    private void hosted(String id, String title, String alias, String by, int[] cats, String simp, String py, int page, String[][] src) {
        int[] k = {0};
        List<List<B>> js = new ArrayList<>();
        int chars = 0;
        for (int j = 0; j < src.length; j++) {
            List<String> s = new ArrayList<>();
            if (j == 0) s.add("=No. " + Integer.parseInt(id.substring(1)));
            s.add("#1" + (src.length == 1 ? title : title + "卷第" + num(j + 1, false)));
            s.add("@" + by);
            s.addAll(List.of(src[j]));
            List<B> blocks = new ArrayList<>();
            for (String x : s) {
                char c = x.charAt(0);
                if (c == '>') {
                    List<List<R>> ls = new ArrayList<>();
                    for (String v : x.substring(1).split("\\|")) ls.add(runs(page, k, v));
                    blocks.add(new B("v", 1, List.of(), ls));
                } else if (c == '#') blocks.add(new B("h", x.charAt(1) - '0', runs(page, k, x.substring(2)), List.of()));
                else if (c == '@') blocks.add(new B("by", 1, runs(page, k, x.substring(1)), List.of()));
                else if (c == '=') blocks.add(new B("no", 1, runs(page, k, x.substring(1)), List.of()));
                else blocks.add(new B("p", 1, runs(page, k, x), List.of()));
            }
            for (B b : blocks) chars += text(b, null).length();
            js.add(blocks);
        }
        add(new W(id, title, alias, by, cats, simp, py, src.length, chars, js));
    }

    /** Text to runs: a line mark (CBETA style "0001a01", 29 lines x 3 columns a page) every 17 chars; "{...}" is a note. */
    private static List<R> runs(int page, int[] k, String s) {
        List<R> out = new ArrayList<>();
        int col = 17;
        for (String part : s.split("(?=\\{)|(?<=\\})")) {
            if (part.startsWith("{")) { out.add(new R('n', part.substring(1, part.length() - 1))); continue; }
            for (int i = 0; i < part.length(); ) {
                if (col == 17) {
                    int c = k[0] % 87;
                    out.add(new R('l', String.format("%04d%c%02d", page + k[0]++ / 87, (char) ('a' + c / 29), c % 29 + 1)));
                    col = 0;
                }
                int n = Math.min(17 - col, part.length() - i);
                out.add(new R('t', part.substring(i, i + n)));
                col += n; i += n;
            }
        }
        return out;
    }

    private static String num(int n, boolean pinyin) {
        String[] d = pinyin ? "_ yi er san si wu liu qi ba jiu".split(" ") : "_一二三四五六七八九".split("");
        String ten = pinyin ? "shi" : "十";
        if (n < 10) return d[n];
        return (n >= 20 ? d[n / 10] : "") + ten + (n % 10 > 0 ? d[n % 10] : "");
    }

    /** Block text without notes (verse lines joined by an ideographic space); fills lbs with the lb in effect per char. */
    private static String text(B b, List<String> lbs) {
        StringBuilder t = new StringBuilder();
        String lb = null;
        List<List<R>> ls = b.k.equals("v") ? b.lines : List.of(b.x);
        for (List<R> line : ls) {
            if (t.length() > 0) { t.append('\u3000'); if (lbs != null) lbs.add(lb); }
            for (R r : line) {
                if (r.k == 'l') lb = r.s;
                else if (r.k == 't') { t.append(r.s); if (lbs != null) for (int i = 0; i < r.s.length(); i++) lbs.add(lb); }
            }
        }
        return t.toString();
    }

    // ---- JSON ----

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String runsJson(List<R> rs) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (R r : rs) j.add(r.k == 't' ? q(r.s) : "{" + q(String.valueOf(r.k)) + ":" + q(r.s) + "}");
        return j.toString();
    }

    private static String blockJson(B b) {
        if (b.k.equals("v")) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (List<R> l : b.lines) j.add(runsJson(l));
            return "{\"k\":\"v\",\"lines\":" + j + "}";
        }
        return "{\"k\":" + q(b.k) + (b.k.equals("h") ? ",\"lv\":" + b.lv : "") + ",\"x\":" + runsJson(b.x) + "}";
    }

    private String juanJson(W w, int n) {
        List<B> bs = w.juans.get(n - 1);
        String jt = bs.stream().filter(b -> b.k.equals("h") && b.lv == 1).map(b -> text(b, null)).findFirst().orElse(w.title);
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (B b : bs) j.add(blockJson(b));
        return "{\"id\":" + q(w.id) + ",\"title\":" + q(w.title) + ",\"juanTitle\":" + q(jt) + ",\"juan\":" + n + ",\"byline\":" + q(w.byline)
            + ",\"prev\":" + (n > 1 ? n - 1 : "null") + ",\"next\":" + (n < w.juans.size() ? n + 1 : "null")
            + ",\"dataVersion\":" + q(dv) + ",\"blocks\":" + j + "}";
    }

    /** TOC entries (indent, title, juan, lb) taken from the heading blocks; juanOnly keeps the level-1 headings. */
    private static String tocJson(W w, boolean juanOnly) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (int n = 1; n <= w.juans.size(); n++)
            for (B b : w.juans.get(n - 1))
                if (b.k.equals("h") && (!juanOnly || b.lv == 1)) {
                    List<String> lbs = new ArrayList<>();
                    String t = text(b, lbs);
                    j.add("{" + (juanOnly ? "" : "\"indent\":" + b.lv + ",") + "\"title\":" + q(t) + ",\"juan\":" + n + ",\"lb\":" + q(lbs.get(0)) + "}");
                }
        return j.toString();
    }

    private static String ref(String url, byte[] b) { return "{\"url\":" + q(url) + ",\"bytes\":" + b.length + ",\"sha256\":" + q(sha(b)) + "}"; }

    private synchronized void rebuild() {
        Map<String, byte[]> f = new HashMap<>();
        StringJoiner ws = new StringJoiner(",", "[", "]");
        for (W w : works) {
            String p = "null";
            if (w.juans != null) {
                StringBuilder pk = new StringBuilder("{\"dataVersion\":" + q(dv) + ",\"id\":" + q(w.id) + ",\"title\":" + q(w.title)
                    + ",\"byline\":" + q(w.byline) + ",\"juanCount\":" + w.juans.size() + ",\"toc\":" + tocJson(w, false) + "}\n");
                for (int n = 1; n <= w.juans.size(); n++) pk.append(juanJson(w, n)).append('\n');
                byte[] b = gz(pk.toString());
                f.put(WORK_BASE + w.id + "." + dv + ".json.gz", b);
                p = "{\"bytes\":" + b.length + ",\"sha256\":" + q(sha(b)) + "}";
            }
            ws.add("{\"i\":" + q(w.id) + ",\"t\":" + q(w.title) + ",\"a\":" + q(w.alias) + ",\"b\":" + q(w.byline) + ",\"c\":" + Arrays.toString(w.cats).replace(" ", "")
                + ",\"j\":" + w.juanCount + ",\"n\":" + w.chars + ",\"h\":" + (w.juans != null) + ",\"p\":" + p + ",\"s\":" + q(w.simp) + ",\"y\":" + q(w.py) + "}");
        }
        StringJoiner cats = new StringJoiner(",", "[", "]");
        for (String c : CATS) cats.add(q(c));
        f.put(PACKS + "catalog." + dv + ".json.gz", gz("{\"dataVersion\":" + q(dv) + ",\"categories\":" + cats
            + ",\"canons\":{\"T\":\"大正新脩大藏經\",\"X\":\"卍新纂續藏經\"},\"works\":" + ws + "}"));
        StringJoiner es = new StringJoiner(",", "[", "]");
        for (E e : entries) es.add("{\"d\":" + e.d + ",\"w\":" + q(e.w) + ",\"x\":" + q(e.html) + "}");
        f.put(PACKS + "dict." + dv + ".json.gz", gz("{\"dataVersion\":" + q(dv) + ",\"dicts\":{\"1\":" + q(DICTS[1]) + ",\"2\":" + q(DICTS[2]) + "},\"entries\":" + es + "}"));
        files = f;
    }

    private String manifest() {
        Map<String, byte[]> f = files;
        String c = PACKS + "catalog." + dv + ".json.gz", d = PACKS + "dict." + dv + ".json.gz";
        int hosted = 0, juans = 0;
        for (W w : works) if (w.juans != null) { hosted++; juans += w.juans.size(); }
        return "{\"dataVersion\":" + q(dv) + ",\"cbetaVersion\":\"2025.R1\",\"generatedAt\":\"2025-01-01T00:00:00Z\",\"counts\":{\"works\":" + works.size()
            + ",\"hostedWorks\":" + hosted + ",\"juans\":" + juans + "},\"catalog\":" + ref(c, f.get(c)) + ",\"dict\":" + ref(d, f.get(d))
            + ",\"packBase\":\"" + WORK_BASE + "\",\"packNaming\":\"{id}.{dataVersion}.json.gz\",\"minAppVersion\":1}";
    }

    // ---- search ----

    /** Hits of term in a hosted work: {juan, lb, paragraph with <mark>}; matching ignores spaces and punctuation. */
    private static List<Object[]> hits(W w, String term) {
        List<Object[]> out = new ArrayList<>();
        StringBuilder qs = new StringBuilder();
        for (char c : term.toCharArray()) if (DEL.indexOf(c) < 0) qs.append(c);
        String qn = qs.toString();
        if (qn.isEmpty()) return out;
        for (int n = 1; n <= w.juans.size(); n++)
            for (B b : w.juans.get(n - 1)) {
                List<String> lbs = new ArrayList<>();
                String t = text(b, lbs);
                StringBuilder nm = new StringBuilder();
                int[] map = new int[t.length()];
                for (int i = 0; i < t.length(); i++) if (DEL.indexOf(t.charAt(i)) < 0) { map[nm.length()] = i; nm.append(t.charAt(i)); }
                boolean[] mark = new boolean[t.length() + 1];
                int first = -1;
                for (int i = nm.indexOf(qn); i >= 0; i = nm.indexOf(qn, i + qn.length())) {
                    if (first < 0) first = map[i];
                    for (int m = map[i]; m <= map[i + qn.length() - 1]; m++) mark[m] = true;
                }
                if (first < 0) continue;
                StringBuilder p = new StringBuilder();
                for (int i = 0; i < t.length(); i++) {
                    if (mark[i] && (i == 0 || !mark[i - 1])) p.append("<mark>");
                    char c = t.charAt(i);
                    p.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
                    if (mark[i] && !mark[i + 1]) p.append("</mark>");
                }
                out.add(new Object[]{n, lbs.get(first), p.toString()});
            }
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            log.add(path);
            List<String> s = new ArrayList<>();
            for (String x : ex.getRequestURI().getRawPath().split("/"))
                if (!x.isEmpty()) s.add(URLDecoder.decode(x.replace("+", "%2B"), StandardCharsets.UTF_8));
            String rq = ex.getRequestURI().getRawQuery();
            int limit = 50;
            if (rq != null) for (String kv : rq.split("&")) if (kv.startsWith("limit=")) limit = Integer.parseInt(kv.substring(6));
            if (s.size() >= 3 && s.get(0).equals("api") && s.get(1).equals("v1")) {
                String json = api(s.subList(2, s.size()), limit);
                if (json == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = files.get(path);
            if (body == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (corrupt.contains(name.substring(0, name.indexOf('.')))) { body = body.clone(); body[body.length / 2] ^= (byte) 0xFF; }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            long len = body.length;
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] p = range.substring(6).split("-", -1);
                long a = Long.parseLong(p[0]), e = p[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(p[1]));
                if (a >= len || a > e) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    send(ex, 416, "text/plain", new byte[0]);
                } else {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + e + "/" + len);
                    send(ex, 206, "application/gzip", Arrays.copyOfRange(body, (int) a, (int) e + 1));
                }
                return;
            }
            send(ex, 200, "application/gzip", body);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** JSON for /api/v1/{s...}, or null for 404. */
    private String api(List<String> s, int limit) {
        String a = s.get(0);
        int n = s.size();
        if (a.equals("app") && n == 2 && s.get(1).equals("manifest")) return manifest();
        if (a.equals("dict") && n == 3) {
            String t = s.get(2).trim();
            if (s.get(1).equals("suggest")) {
                TreeSet<String> ws = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
                for (E e : entries) if (!t.isEmpty() && e.w.startsWith(t)) ws.add(e.w);
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (String w : ws) j.add(q(w));
                return j.toString();
            }
            if (!s.get(1).equals("lookup")) return null;
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (E e : entries) if (e.w.equals(t)) j.add("{\"dictid\":" + e.d + ",\"dict\":" + q(DICTS[e.d]) + ",\"expl\":" + q(e.html) + "}");
            return "{\"word\":" + q(t) + ",\"data\":" + j + "}";
        }
        if (a.equals("fts") && n == 3 && s.get(1).equals("works")) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            int found = 0, listed = 0;
            for (W w : works) {
                if (w.juans == null) continue;
                List<Object[]> h = hits(w, s.get(2));
                if (h.isEmpty()) continue;
                found += h.size();
                if (listed++ >= limit) continue;
                StringJoiner js = new StringJoiner(",", "[", "]");
                h.stream().map(x -> x[0].toString()).distinct().forEach(js::add);
                j.add("{\"search_results\":" + h.size() + ",\"id\":" + q(w.id) + ",\"title\":" + q(w.title) + ",\"byline\":" + q(w.byline)
                    + ",\"juans\":" + js + ",\"chars\":" + w.chars + "}");
            }
            return "{\"found\":" + found + ",\"works\":" + j + ",\"timedOut\":false}";
        }
        W w = n >= 2 ? byId.get(s.get(1)) : null;
        if (w == null || w.juans == null) return null;
        if (a.equals("fts") && n == 3) {
            List<Object[]> h = hits(w, s.get(2));
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object[] x : h.subList(0, Math.min(Math.max(limit, 0), h.size())))
                j.add("{\"juan\":" + x[0] + ",\"lb\":" + q((String) x[1]) + ",\"paragraph\":" + q((String) x[2]) + "}");
            return "{\"found\":" + h.size() + ",\"results\":" + j + ",\"timedOut\":false}";
        }
        if (a.equals("toc") && n == 2) return "{\"juans\":" + tocJson(w, true) + ",\"mulu\":" + tocJson(w, false) + "}";
        if (a.equals("juan") && n == 3 && s.get(2).matches("\\d{1,4}")) {
            int j = Integer.parseInt(s.get(2));
            return j >= 1 && j <= w.juans.size() ? juanJson(w, j) : null;
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static byte[] gz(String s) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(bo)) { g.write(s.getBytes(StandardCharsets.UTF_8)); }   // JDK header: mtime 0, fixed
        catch (IOException e) { throw new IllegalStateException(e); }
        return bo.toByteArray();
    }

    private static String sha(byte[] b) {
        try {
            StringBuilder h = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) h.append(String.format("%02x", x));
            return h.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
