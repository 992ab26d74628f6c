/*
 * A stand-in, not part of the program (the build compiles no .java in stubs/): one local
 * replacement of the web services ink music asks, so the jobs that rest on them can be run and
 * seen on a machine with no internet. It answers only the requests and keys the program reads,
 * computed from a folder of tagged audio files and what lies beside them (.lrc lyrics, video
 * files named "Artist - Title", .m3u lists, podcast feeds, stations.txt, listenbrainz.txt,
 * weekly.json): YouTube Music's and YouTube's /youtubei/v1 API as asked signed out
 * (music.youtube.com, www.youtube.com), i.ytimg.com pictures, all.api.radio-browser.info, the
 * iTunes podcast directory, lrclib.net, api.listenbrainz.org (listens kept in FOLDER/listens.jsonl,
 * what plays now in FOLDER/playing-now.jsonl) and the ink weekly issue (playlist.example). Sign-in
 * and services that need a key are not rebuilt.
 * The program reaches it through the JVM's own proxy settings: it takes CONNECT, ends TLS for the
 * hosts above with a certificate keytool makes (kept in FOLDER/.web with a trust store holding it
 * and the JDK's own roots) and passes any other host through. Songs, videos and feed files are
 * served on its own address, which mpv opens directly.
 *   java -cp "target/classes:$(cat target/classpath.txt)" stubs/web/Web.java FOLDER [PORT]
 * prints the JAVA_TOOL_OPTIONS to start the program with.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.json.*;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers plain HTTP and proxied HTTPS requests on the loopback address, drawing on an index that
 * scan builds once from a folder of audio, video, lyrics, playlist, feed and station files before
 * the server socket opens. A CONNECT to one of HOSTS gets TLS ended with the keytool-made
 * certificate, and its decrypted request goes to handle under that host. A CONNECT to any other
 * host is tunnelled byte for byte, and a plain request reaches handle with an empty host, which
 * routes it to own. handle picks a service method by host and turns its result into one HTTP/1.1
 * response (a Reply as given, null as 404, a thrown exception as 500, anything else as 200 JSON)
 * before the connection closes. The service methods read the static maps and lists filled by scan
 * and build InnerTube-shaped JSON through the o, a, runs and tile helpers, while ListenBrainz
 * listens are appended to files under a lock on Web.class.
 */
public class Web {
    static final List<String> HOSTS = List.of("music.youtube.com", "www.youtube.com", "i.ytimg.com",
        "all.api.radio-browser.info", "itunes.apple.com", "lrclib.net", "api.listenbrainz.org", "playlist.example");
    static final String PASS = "ink-web", JSON = "application/json";
    static final Set<String> AUDIO = Set.of("mp3", "flac", "ogg", "opus", "m4a", "wav", "aif", "aiff", "wma");
    static final Set<String> VIDEO = Set.of("mp4", "webm", "mkv", "mov");
    static final Map<String, String> MIME = Map.ofEntries(Map.entry("mp3", "audio/mpeg"), Map.entry("flac", "audio/flac"),
        Map.entry("ogg", "audio/ogg"), Map.entry("opus", "audio/ogg"), Map.entry("m4a", "audio/mp4"), Map.entry("wav", "audio/wav"),
        Map.entry("mp4", "video/mp4"), Map.entry("webm", "video/webm"), Map.entry("mkv", "video/x-matroska"),
        Map.entry("mov", "video/quicktime"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
        Map.entry("png", "image/png"), Map.entry("rss", "application/rss+xml"), Map.entry("xml", "application/rss+xml"));
    /** The search filters by the letter that tells them apart (InnerTube's FILTERS). */
    static final Map<Character, String> KINDS = Map.of('I', "songs", 'Q', "videos", 'Y', "albums", 'g', "artists", 'o', "playlists");

    record Song(String id, File file, String title, String artist, String album, String by, String genre, String mood,
                int year, int track, int seconds, int kbps, boolean video, int height, boolean pic) {}
    record Album(String id, String list, String title, String by, int year, List<Song> songs) {
        String kind() { return songs.size() == 1 ? "Single" : songs.size() < 5 ? "EP" : "Album"; }
    }
    record Mood(String params, String title, boolean genre, String list) {}
    record Lrc(File file, String title, String artist, String album, int seconds) {}
    record Feed(long id, File file, String title, String author, String art) {}
    record Reply(int code, String type, Object body) {}

    static final Logger QUIET = Logger.getLogger("org.jaudiotagger"); // held, or the level set on it goes with it
    static File root, keys;
    static String own, top, trending;
    static SSLSocketFactory tls;
    static final Map<String, Song> songs = new LinkedHashMap<>();
    static final Map<String, Album> albums = new LinkedHashMap<>();
    static final Map<String, String> artists = new LinkedHashMap<>();
    static final Map<String, String> titles = new LinkedHashMap<>();
    static final Map<String, Supplier<List<Song>>> lists = new LinkedHashMap<>();
    static final List<String> shown = new ArrayList<>();
    static final Map<String, Mood> moods = new LinkedHashMap<>();
    static final List<Lrc> lrcs = new ArrayList<>();
    static final List<Feed> feeds = new ArrayList<>();
    static final List<String[]> stations = new ArrayList<>();

    public static void main(String[] a) throws Exception {
        root = new File(a[0]).getCanonicalFile();
        keys = new File(root, ".web");
        int port = a.length > 1 ? Integer.parseInt(a[1]) : 47800;
        QUIET.setLevel(Level.OFF);
        InetAddress lo = InetAddress.getLoopbackAddress();
        own = "http://" + (lo instanceof Inet6Address ? "[" + lo.getHostAddress() + "]" : lo.getHostAddress()) + ":" + port;
        tls = tls();
        scan();
        ServerSocket server = new ServerSocket(port, 50, lo);
        System.out.printf("web stand-in on %s: %d songs and videos, %d albums, %d lists, %d lyrics, %d feeds, %d stations%n",
            own, songs.size(), albums.size(), lists.size(), lrcs.size(), feeds.size(), stations.size());
        System.out.printf("start the program with%n  JAVA_TOOL_OPTIONS=\"-Dhttps.proxyHost=%s -Dhttps.proxyPort=%d -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=%s\"%n",
            lo.getHostAddress(), port, new File(keys, "trust.p12"), PASS);
        var pool = Executors.newCachedThreadPool();
        while (true) { Socket s = server.accept(); pool.execute(() -> serve(s)); }
    }

    // ---- certificate, proxy and HTTP ----

    /** The certificate for the hosts replaced, and a trust store with it and the JDK's roots, made once by keytool. */
    static SSLSocketFactory tls() throws Exception {
        File store = new File(keys, "web.p12"), trust = new File(keys, "trust.p12"), pem = new File(keys, "web.pem");
        if (!trust.exists()) {
            keys.mkdirs();
            store.delete();
            String kt = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(kt, "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=ink music web stand-in", "-ext", "san=" + HOSTS.stream().map(h -> "dns:" + h).collect(Collectors.joining(",")),
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
            keytool(kt, "-exportcert", "-rfc", "-alias", "web", "-keystore", store.getPath(), "-storepass", PASS, "-file", pem.getPath());
            File cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
            if (cacerts.exists()) keytool(kt, "-importkeystore", "-noprompt", "-srckeystore", cacerts.getPath(), "-srcstorepass", "changeit",
                "-destkeystore", trust.getPath(), "-deststoretype", "PKCS12", "-deststorepass", PASS);
            keytool(kt, "-importcert", "-noprompt", "-alias", "ink-web-stand-in", "-file", pem.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    static void keytool(String... args) throws Exception {
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", args) + "\n" + said);
    }

    static void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            String[] line = line(in).split(" ");
            Map<String, String> h = headers(in);
            if (!line[0].equals("CONNECT")) { handle("", line[0], line[1], h, in, s.getOutputStream()); return; }
            String host = line[1].substring(0, line[1].lastIndexOf(':'));
            int port = Integer.parseInt(line[1].substring(line[1].lastIndexOf(':') + 1));
            if (!HOSTS.contains(host)) { tunnel(s, host, port); return; }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            SSLSocket t = (SSLSocket) tls.createSocket(s, host, port, true);
            t.setUseClientMode(false);
            try (t) {
                InputStream ti = t.getInputStream();
                String[] l = line(ti).split(" ");
                handle(host, l[0], l[1], headers(ti), ti, t.getOutputStream());
            }
        } catch (IOException e) {
            // the far side went away
        }
    }

    /** Any other host: passed through untouched. */
    static void tunnel(Socket s, String host, int port) throws IOException {
        try (Socket far = new Socket()) {
            try { far.connect(new InetSocketAddress(host, port), 10_000); } catch (IOException e) {
                s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                return;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            Thread back = new Thread(() -> pipe(far, s));
            back.start();
            pipe(s, far);
            back.join();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static void pipe(Socket from, Socket to) {
        try { from.getInputStream().transferTo(to.getOutputStream()); to.shutdownOutput(); } catch (IOException e) { /* closed */ }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) throw new EOFException(); if (c != '\r') b.append((char) c); }
        return b.toString();
    }

    static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        for (String l; !(l = line(in)).isEmpty(); ) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        return h;
    }

    static void handle(String host, String method, String target, Map<String, String> h, InputStream in, OutputStream out) throws IOException {
        if (target.startsWith("http://")) { URI u = URI.create(target); target = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()); }
        String body = new String(in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0"))), UTF_8);
        String path = target.split("\\?")[0];
        Map<String, String> q = new HashMap<>();
        if (target.contains("?")) for (String kv : target.substring(target.indexOf('?') + 1).split("&"))
            q.put(URLDecoder.decode(kv.split("=", 2)[0], UTF_8), kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], UTF_8) : "");
        Object r;
        try {
            r = switch (host) {
                case "music.youtube.com", "www.youtube.com" -> path.startsWith("/youtubei/v1/")
                    ? tube(path.substring(13), new JSONObject(body.isEmpty() ? "{}" : body), host.startsWith("www")) : null;
                case "i.ytimg.com" -> picture(path);
                case "all.api.radio-browser.info" -> radio(path, q);
                case "itunes.apple.com" -> itunes(path, q);
                case "lrclib.net" -> lrclib(path, q);
                case "api.listenbrainz.org" -> listenbrainz(path, h.getOrDefault("authorization", ""), body);
                case "playlist.example" -> path.equals("/weekly.json") ? weekly() : null;
                default -> own(path);
            };
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, JSON, o("error", e.toString()));
        }
        Reply p = r instanceof Reply x ? x : r == null ? new Reply(404, JSON, o("code", 404, "error", "Not found")) : new Reply(200, JSON, r);
        System.out.println(p.code + " " + host + " " + method + " " + path + (body.isEmpty() || body.length() > 300 ? "" : " " + body));
        long from = 0, length;
        int code = p.code;
        String extra = "";
        if (p.body instanceof File f) {
            length = f.length();
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(h.getOrDefault("range", ""));
            // Only one "bytes=FROM-[TO]" range is understood, and unlike HTTP servers this stub
            // does not handle every case the standard defines. A suffix range such as "bytes=-500"
            // does not match, so the whole file goes out with 200. A start past the end still gets
            // 206 with no body (from 900 on a 500-byte file gives to 499 and length 0), where HTTP
            // would answer 416.
            if (m.matches()) {
                from = Long.parseLong(m.group(1));
                long to = m.group(2).isEmpty() ? f.length() - 1 : Math.min(Long.parseLong(m.group(2)), f.length() - 1);
                length = Math.max(0, to - from + 1);
                code = 206;
                extra = "Content-Range: bytes " + from + "-" + to + "/" + f.length() + "\r\n";
            }
        } else {
            p = new Reply(code, p.type, p.body instanceof byte[] b ? b : p.body.toString().getBytes(UTF_8));
            length = ((byte[]) p.body).length;
        }
        out.write(("HTTP/1.1 " + code + (code < 400 ? " OK" : " Error") + "\r\nContent-Type: " + p.type + "\r\nContent-Length: " + length
            + "\r\nAccept-Ranges: bytes\r\n" + extra + "Connection: close\r\n\r\n").getBytes(UTF_8));
        if (method.equals("HEAD")) { out.flush(); return; }
        if (p.body instanceof File f) try (FileChannel c = FileChannel.open(f.toPath())) {
            var to = Channels.newChannel(out);
            for (long done = 0; done < length; ) done += c.transferTo(from + done, length - done, to);
        } else out.write((byte[]) p.body);
        out.flush();
    }

    /** What is served on its own address: songs and videos by id, the folder's files, and its feeds with their addresses made whole. */
    static Object own(String path) throws IOException {
        if (path.startsWith("/media/")) { Song s = songs.get(path.substring(7)); return s == null ? null : new Reply(200, mime(s.file), s.file); }
        File f = new File(root, URLDecoder.decode(path.replaceFirst("^/(file|feed)/", ""), UTF_8)).getCanonicalFile();
        if (!f.isFile() || !f.toPath().startsWith(root.toPath()) || f.toPath().startsWith(keys.toPath())) return null;
        if (path.startsWith("/file/")) return new Reply(200, mime(f), f);
        if (!path.startsWith("/feed/")) return null;
        String x = Files.readString(f.toPath());
        Matcher m = Pattern.compile("(\\b(?:url|href)=\"|<url>)(?![a-zA-Z][\\w+.-]*:)([^\"<]+)").matcher(x);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + whole(m.group(2), f)));
        return new Reply(200, mime(f), m.appendTail(b).toString());
    }

    // ---- the folder ----

    static void scan() throws Exception {
        List<File> all;
        try (Stream<Path> w = Files.walk(root.toPath())) {
            all = w.filter(Files::isRegularFile).filter(p -> !p.startsWith(keys.toPath())).map(Path::toFile).sorted().toList();
        }
        Set<File> episodes = new HashSet<>();
        for (File f : all) if (ext(f).equals("rss") || ext(f).equals("xml")) feed(f, episodes);
        File st = new File(root, "stations.txt");
        if (st.exists()) for (String l : Files.readAllLines(st.toPath()))
            if (!l.isBlank() && !l.startsWith("#")) stations.add(Arrays.stream(Arrays.copyOf(l.split("\\|"), 6)).map(x -> x == null ? "" : x.trim()).toArray(String[]::new));
        for (String[] s : stations) episodes.add(new File(root, s[1]).getCanonicalFile()); // a station's stream file is no song either
        for (File f : all) if (!episodes.contains(f) && AUDIO.contains(ext(f))) song(f); else if (VIDEO.contains(ext(f))) video(f);
        music().collect(Collectors.groupingBy(s -> s.by + "\n" + s.album, LinkedHashMap::new, Collectors.toList())).forEach((k, l) -> {
            l.sort(Comparator.comparingInt(Song::track));
            Album al = new Album(album(l.get(0)), "OLAK5uy_" + hash("l" + k, 33), l.get(0).album, l.get(0).by, l.get(0).year, l);
            albums.put(al.id, al);
            list(al.list, al.title, () -> al.songs, false);
        });
        for (Song s : songs.values()) { artists.put(uc(s.artist), s.artist); artists.put(uc(s.by), s.by); }
        for (File f : all) switch (ext(f)) {
            case "lrc" -> lrc(f);
            case "m3u", "m3u8" -> m3u(f);
            default -> { }
        }
        for (boolean genre : List.of(false, true))
            music().map(s -> genre ? s.genre : s.mood).filter(t -> !t.isEmpty()).distinct().forEach(t -> {
                String id = "PL" + hash((genre ? "g" : "m") + t, 32);
                moods.put("ink" + hash((genre ? "g" : "m") + t, 20), new Mood("ink" + hash((genre ? "g" : "m") + t, 20), t, genre, id));
                list(id, t + " mix", () -> music().filter(s -> t.equals(genre ? s.genre : s.mood)).toList(), true);
            });
        top = "PL" + hash("top", 32);
        trending = "PL" + hash("trending", 32);
        list(top, "Top songs", Web::ranked, false);
        list(trending, "Trending", () -> music().sorted(Comparator.comparingLong(s -> -s.file.lastModified())).limit(20).toList(), false);
    }

    static void list(String id, String title, Supplier<List<Song>> songs, boolean show) {
        titles.put(id, title);
        lists.put(id, songs);
        if (show) shown.add(id);
    }

    static void song(File f) {
        try {
            AudioFile af = AudioFileIO.read(f);
            Tag t = af.getTag();
            String title = tag(t, FieldKey.TITLE, base(f)), artist = tag(t, FieldKey.ARTIST, "unknown");
            String year = tag(t, FieldKey.YEAR, "").replaceAll("^\\D*(\\d{4}).*$", "$1");
            add(new Song(hash("v" + rel(f), 11), f, title, artist, tag(t, FieldKey.ALBUM, title), tag(t, FieldKey.ALBUM_ARTIST, artist),
                tag(t, FieldKey.GENRE, ""), tag(t, FieldKey.MOOD, ""), year.matches("\\d{4}") ? Integer.parseInt(year) : year(f),
                Integer.parseInt("0" + tag(t, FieldKey.TRACK, "").replaceAll("\\D.*$", "")), af.getAudioHeader().getTrackLength(),
                (int) af.getAudioHeader().getBitRateAsNumber(), false, 0, (t != null && t.getFirstArtwork() != null) || beside(f) != null));
        } catch (Exception e) {
            System.err.println("left out " + f + ": " + e);
        }
    }

    /** A video file, named "Artist - Title"; its length and height read from an mp4's boxes. */
    static void video(File f) throws IOException {
        String name = base(f);
        int dash = name.indexOf(" - ");
        String artist = dash > 0 ? name.substring(0, dash) : f.getParentFile().getName(), title = dash > 0 ? name.substring(dash + 3) : name;
        int seconds = 0, height = 0;
        byte[] b = new byte[0];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            b = new byte[(int) Math.min(r.length(), 4 << 20)];
            r.readFully(b, 0, b.length / 2);
            r.seek(r.length() - (b.length - b.length / 2));
            r.readFully(b, b.length / 2, b.length - b.length / 2);
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        for (int i = 4; i + 40 < b.length; i++) try {
            String box = new String(b, i, 4, UTF_8);
            if (box.equals("mvhd")) seconds = b[i + 4] == 1 ? (int) (bb.getLong(i + 28) / bb.getInt(i + 24)) : (int) ((bb.getInt(i + 20) & 0xffffffffL) / bb.getInt(i + 16));
            int end = i - 4 + bb.getInt(i - 4);
            if (box.equals("tkhd") && end <= b.length && end > i) height = Math.max(height, bb.getInt(end - 4) >>> 16);
        } catch (RuntimeException e) { /* not a box after all */ }
        add(new Song(hash("v" + rel(f), 11), f, title, artist, "", artist, "", "", year(f), 0, seconds,
            seconds > 0 ? (int) (f.length() / 125 / seconds) : 0, true, height, beside(f) != null));
    }

    static void add(Song s) { songs.put(s.id, s); }

    /** Lyrics: the song beside them tells whose they are, else their own [ar:] and [ti:] lines, else their name. */
    static void lrc(File f) throws IOException {
        String x = Files.readString(f.toPath()), name = base(f);
        Song s = music().filter(m -> base(m.file).equals(name) && m.file.getParentFile().equals(f.getParentFile())).findFirst().orElse(null);
        int dash = name.indexOf(" - ");
        lrcs.add(s != null ? new Lrc(f, s.title, s.artist, s.album, s.seconds)
            : new Lrc(f, head(x, "ti", dash > 0 ? name.substring(dash + 3) : name), head(x, "ar", dash > 0 ? name.substring(0, dash) : ""), head(x, "al", ""), 0));
    }

    static String head(String lrc, String key, String or) {
        Matcher m = Pattern.compile("\\[" + key + ":([^\\]]*)]").matcher(lrc);
        return m.find() ? m.group(1).trim() : or;
    }

    static void m3u(File f) throws IOException {
        List<Song> l = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath())) if (!line.isBlank() && !line.startsWith("#")) {
            File t = new File(line.trim()).isAbsolute() ? new File(line.trim()) : new File(f.getParentFile(), line.trim());
            File c = t.getCanonicalFile();
            songs.values().stream().filter(s -> s.file.equals(c)).findFirst().ifPresent(l::add);
        }
        list("PL" + hash("p" + rel(f), 32), base(f), () -> l, true);
    }

    /** A podcast feed; the files its episodes name are no songs. */
    static void feed(File f, Set<File> episodes) {
        try {
            var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            Element ch = (Element) doc.getElementsByTagName("channel").item(0);
            if (ch == null) return;
            for (int i = 0; i < doc.getElementsByTagName("enclosure").getLength(); i++)
                episodes.add(new File(f.getParentFile(), ((Element) doc.getElementsByTagName("enclosure").item(i)).getAttribute("url")).getCanonicalFile());
            Element img = kid(ch, "itunes:image");
            String art = img != null ? img.getAttribute("href") : text(kid(kid(ch, "image"), "url"));
            feeds.add(new Feed(1_000_000_000L + (hash("f" + rel(f), 8).hashCode() & 0x3fffffff), f, text(kid(ch, "title")),
                text(kid(ch, "itunes:author")), art.isEmpty() ? null : whole(art, f)));
        } catch (Exception e) {
            System.err.println("left out " + f + ": " + e);
        }
    }

    static Element kid(Element e, String tag) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) if (n.getNodeName().equals(tag)) return (Element) n;
        return null;
    }

    static String text(Element e) { return e == null ? "" : e.getTextContent().trim(); }

    // ---- YouTube Music and YouTube ----

    static Object tube(String endpoint, JSONObject b, boolean www) throws IOException {
        String id = b.optString("browseId"), params = b.optString("params");
        switch (endpoint) {
            case "search": return www ? webSearch(b.optString("query"), params) : search(b.optString("query"), params);
            case "next": return next(b.optString("videoId"), b.optString("playlistId"));
            case "player": return player(songs.get(b.optString("videoId")));
            case "browse": break;
            default: return null;
        }
        if (www) return channel(id, params);
        if (id.isEmpty()) return new JSONObject();
        if (id.equals("FEmusic_charts")) return charts(b.optJSONObject("formData") == null ? "ZZ" : b.getJSONObject("formData").getJSONArray("selectedValues").optString(0, "ZZ"));
        if (id.equals("FEmusic_new_releases_albums")) return page(o("gridRenderer", o("items", a(newest().map(Web::tile).toList()))));
        if (id.equals("FEmusic_moods_and_genres")) return page(grid("Moods & moments", false), grid("Genres", true));
        if (id.equals("FEmusic_moods_and_genres_category")) return moods.containsKey(params) ? mood(moods.get(params)) : null;
        if (id.equals("FEmusic_home")) return page(carousel("Mixed for you", shown.stream().map(Web::tile).toList()),
            carousel("New albums", newest().map(Web::tile).toList()), carousel("Artists", artists.keySet().stream().map(Web::artistTile).toList()));
        if (albums.containsKey(id)) return album(albums.get(id));
        if (artists.containsKey(id)) return artist(id, artists.get(id));
        if (id.startsWith("VL") && lists.containsKey(id.substring(2))) return o("header", o("musicResponsiveHeaderRenderer", o("title", runs(titles.get(id.substring(2))))),
            "contents", o("musicPlaylistShelfRenderer", o("contents", a(lists.get(id.substring(2)).get().stream().map(Web::row).toList()))));
        if (id.startsWith("MPLYt_") && songs.containsKey(id.substring(6))) return words(songs.get(id.substring(6)));
        return null;
    }

    static Object search(String q, String params) {
        String only = params.startsWith("EgWKAQI") ? KINDS.get(params.charAt(7)) : null;
        List<Object> shelves = new ArrayList<>();
        for (String kind : List.of("songs", "videos", "albums", "artists", "playlists")) if (only == null || only.equals(kind)) {
            List<JSONObject> found = switch (kind) {
                case "songs" -> music().filter(s -> has(q, s.title, s.artist, s.album)).map(Web::row).toList();
                case "videos" -> videos().filter(s -> has(q, s.title, s.artist)).map(Web::row).toList();
                case "albums" -> albums.values().stream().filter(al -> has(q, al.title, al.by))
                    .map(al -> entry("ALBUM", al.id, al.title, runs(al.kind(), " • ", al.by, " • ", "" + al.year), face(al.songs))).toList();
                case "artists" -> artists.entrySet().stream().filter(e -> has(q, e.getValue()))
                    .map(e -> entry("ARTIST", e.getKey(), e.getValue(), runs("Artist"), face(by(e.getValue())))).toList();
                default -> shown.stream().filter(id -> has(q, titles.get(id)))
                    .map(id -> entry("PLAYLIST", "VL" + id, titles.get(id), runs("Playlist", " • ", lists.get(id).get().size() + " songs"), face(lists.get(id).get()))).toList();
            };
            if (only != null || !found.isEmpty()) shelves.add(o("musicShelfRenderer", o("title", runs(kind.substring(0, 1).toUpperCase() + kind.substring(1)), "contents", a(found))));
        }
        return o("contents", o("tabbedSearchResultsRenderer", o("tabs", a(o("tabRenderer", o("content", o("sectionListRenderer", o("contents", a(shelves)))))))));
    }

    /** A song's mix (RDAMVM + its id), a list's songs, else the song alone; with the way to its lyrics when there are some. */
    static Object next(String vid, String list) {
        Song seed = songs.get(list.startsWith("RDAMVM") ? list.substring(6) : vid);
        List<Song> q = list.startsWith("RDAMVM") && seed != null ? Stream.concat(Stream.of(seed), music().filter(s -> s != seed)
                .sorted(Comparator.comparingInt((Song s) -> -near(seed, s)).thenComparing(s -> hash(seed.id + s.id, 8))).limit(24)).toList()
            : lists.containsKey(list) ? lists.get(list).get() : seed == null ? List.of() : List.of(seed);
        Song s = seed != null ? seed : q.isEmpty() ? null : q.get(0);
        JSONObject lyrics = s != null && lrcOf(s) != null ? o("tabRenderer", o("title", "Lyrics", "endpoint", o("browseEndpoint", o("browseId", "MPLYt_" + s.id)))) : null;
        return o("contents", o("singleColumnMusicWatchNextResultsRenderer", o("tabbedRenderer", o("watchNextTabbedResultsRenderer", o("tabs", a(
            o("tabRenderer", o("content", o("musicQueueRenderer", o("content", o("playlistPanelRenderer", o("contents", a(q.stream().map(Web::panel).toList()))))))),
            lyrics))))));
    }

    static int near(Song a, Song b) {
        return (a.artist.equals(b.artist) ? 3 : 0) + (!a.genre.isEmpty() && a.genre.equals(b.genre) ? 2 : 0) + (!a.mood.isEmpty() && a.mood.equals(b.mood) ? 1 : 0);
    }

    static Object words(Song s) throws IOException {
        Lrc l = lrcOf(s);
        if (l == null) return null;
        List<JSONObject> lines = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^\\[(\\d+):(\\d+(?:\\.\\d+)?)](.*)$").matcher(Files.readString(l.file.toPath()));
        while (m.find()) lines.add(o("lyricLine", m.group(3).trim(), "cueRange", o("startTimeMilliseconds",
            "" + (long) (Long.parseLong(m.group(1)) * 60_000 + Double.parseDouble(m.group(2)) * 1000))));
        return o("contents", o("elementRenderer", o("timedLyricsModel", o("lyricsData", o("timedLyricsData", a(lines))))));
    }

    /** Plain addresses of the file, served here. */
    static Object player(Song s) {
        if (s == null) return o("playabilityStatus", o("status", "ERROR", "reason", "This video is unavailable"));
        String url = own + "/media/" + s.id;
        // The one file is listed as an audio format and, for a video, again as a video format with
        // the same address, so both play the full muxed file. YouTube's adaptive formats are
        // separate audio-only and video-only streams.
        JSONArray formats = a(o("mimeType", s.video ? mime(s.file).replace("video/", "audio/") : mime(s.file), "bitrate", s.kbps * 1000,
            "url", url, "contentLength", "" + s.file.length(), "approxDurationMs", "" + s.seconds * 1000L));
        if (s.video) formats.put(o("mimeType", mime(s.file), "bitrate", s.kbps * 1000, "height", s.height, "qualityLabel", s.height + "p", "url", url));
        return o("playabilityStatus", o("status", "OK"), "streamingData", o("expiresInSeconds", "21540", "adaptiveFormats", formats),
            "videoDetails", o("videoId", s.id, "title", s.title, "author", s.artist, "channelId", uc(s.artist), "lengthSeconds", "" + s.seconds,
                "thumbnail", s.pic ? thumbs(s).getJSONObject("musicThumbnailRenderer").getJSONObject("thumbnail") : null));
    }

    static Object charts(String code) {
        String place = code.equals("ZZ") ? "Global" : new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        List<Song> t = lists.get(top).get(), n = lists.get(trending).get();
        return page(carousel("Charts", Stream.of(
            t.isEmpty() ? null : tile("PLAYLIST", "VL" + top, "Top " + t.size() + " Songs - " + place, runs("Chart", " • ", place), face(t)),
            n.isEmpty() ? null : tile("PLAYLIST", "VL" + trending, "Trending " + n.size() + " - " + place, runs("Chart", " • ", place), face(n)))
            .filter(Objects::nonNull).toList()));
    }

    /** The songs most listened to (ListenBrainz listens kept here), then in the folder's order. */
    static List<Song> ranked() {
        Map<String, Long> plays = new HashMap<>();
        try {
            for (String l : Files.readAllLines(new File(root, "listens.jsonl").toPath())) {
                JSONObject m = new JSONObject(l).getJSONObject("track_metadata");
                plays.merge(fold(m.optString("artist_name")) + "/" + fold(m.optString("track_name")), 1L, Long::sum);
            }
        } catch (IOException e) { /* none yet */ }
        return music().sorted(Comparator.comparingLong(s -> -plays.getOrDefault(fold(s.artist) + "/" + fold(s.title), 0L))).limit(100).toList();
    }

    static JSONObject grid(String title, boolean genre) {
        List<JSONObject> b = moods.values().stream().filter(m -> m.genre == genre).map(m -> o("musicNavigationButtonRenderer", o("buttonText", runs(m.title),
            "clickCommand", o("browseEndpoint", o("browseId", "FEmusic_moods_and_genres_category", "params", m.params))))).toList();
        return b.isEmpty() ? null : o("gridRenderer", o("header", o("gridHeaderRenderer", o("title", runs(title))), "items", a(b)));
    }

    static Object mood(Mood m) {
        List<Song> l = lists.get(m.list).get();
        return page(carousel("Playlists", shown.stream().filter(id -> lists.get(id).get().stream().anyMatch(l::contains)).map(Web::tile).toList()),
            carousel("Albums", newest().filter(al -> al.songs.stream().anyMatch(l::contains)).map(Web::tile).toList()));
    }

    static Object album(Album al) {
        return o("header", o("musicResponsiveHeaderRenderer", o("title", runs(al.title), "straplineTextOne", runs(run(al.by, nav("ARTIST", uc(al.by)))),
                "subtitle", runs(al.kind(), " • ", "" + al.year), "thumbnail", thumbs(face(al.songs)),
                "buttons", a(o("musicPlayButtonRenderer", o("playNavigationEndpoint", o("watchPlaylistEndpoint", o("playlistId", al.list))))))),
            "contents", o("musicShelfRenderer", o("contents", a(al.songs.stream().map(Web::row).toList()))));
    }

    static Object artist(String id, String name) {
        List<Song> theirs = by(name);
        Set<String> genres = theirs.stream().map(Song::genre).filter(g -> !g.isEmpty()).collect(Collectors.toSet());
        List<Album> recs = newest().filter(al -> al.by.equals(name) || al.songs.stream().anyMatch(theirs::contains)).toList();
        return o("header", o("musicImmersiveHeaderRenderer", o("title", runs(name), "thumbnail", thumbs(face(theirs)))),
            "contents", o("sectionListRenderer", o("contents", a(
                theirs.isEmpty() ? null : o("musicShelfRenderer", o("title", runs("Songs"), "contents", a(ranked().stream().filter(theirs::contains).limit(5).map(Web::row).toList()))),
                carousel("Albums", recs.stream().filter(al -> al.kind().equals("Album")).map(Web::tile).toList()),
                carousel("Singles & EPs", recs.stream().filter(al -> !al.kind().equals("Album")).map(Web::tile).toList()),
                carousel("Fans might also like", artists.keySet().stream().filter(u -> !u.equals(id)
                    && by(artists.get(u)).stream().anyMatch(s -> genres.contains(s.genre))).map(Web::artistTile).toList()),
                carousel("Featured on", shown.stream().filter(l -> lists.get(l).get().stream().anyMatch(theirs::contains)).map(Web::tile).toList())))));
    }

    /** www: a channel's name, or its videos tab. */
    static Object channel(String id, String params) {
        String name = artists.get(id);
        if (name == null) return null;
        if (!params.equals("EgZ2aWRlb3PyBgQKAjoA")) return o("metadata", o("channelMetadataRenderer", o("title", name, "externalId", id)));
        return o("contents", o("twoColumnBrowseResultsRenderer", o("tabs", a(o("tabRenderer", o("content", o("richGridRenderer", o("contents",
            a(videos().filter(v -> v.artist.equals(name)).sorted(Comparator.comparingLong(v -> -v.file.lastModified()))
                .map(v -> o("richItemRenderer", o("content", videoRenderer(v)))).toList())))))))));
    }

    static Object webSearch(String q, String params) {
        List<JSONObject> found = params.equals("EgIQAg==")
            ? artists.entrySet().stream().filter(e -> has(q, e.getValue())).map(e -> o("channelRenderer", o("channelId", e.getKey(), "title", o("simpleText", e.getValue())))).toList()
            : videos().filter(v -> has(q, v.title, v.artist)).map(Web::videoRenderer).toList();
        return o("contents", o("twoColumnSearchResultsRenderer", o("primaryContents", o("sectionListRenderer", o("contents",
            a(o("itemSectionRenderer", o("contents", a(found)))))))));
    }

    static JSONObject videoRenderer(Song v) {
        long hours = Math.max(1, (System.currentTimeMillis() - v.file.lastModified()) / 3_600_000L);
        // Only hours and days are written, and never in the singular ("1 hours ago"). YouTube
        // writes "1 hour ago" and moves on to weeks, months and years.
        return o("videoRenderer", o("videoId", v.id, "title", runs(v.artist + " - " + v.title), "ownerText", runs(run(v.artist, o("browseEndpoint", o("browseId", uc(v.artist))))),
            "lengthText", v.seconds > 0 ? o("simpleText", clock(v.seconds)) : null,
            "publishedTimeText", o("simpleText", hours < 24 ? hours + " hours ago" : hours / 24 + " days ago")));
    }

    /** The file's own picture, else a picture of the same name beside it. */
    static Object picture(String path) throws IOException {
        String[] p = path.split("/");
        // The picture's size name after the id (hqdefault.jpg and the like) is ignored, so the
        // embedded or beside picture comes back at its own size and type. i.ytimg.com serves a
        // fixed size for each name, and thumbs still claims 480 by 360 here.
        Song s = p.length > 3 && p[1].startsWith("vi") ? songs.get(p[2]) : null;
        if (s == null) return null;
        if (!s.video) try {
            Artwork art = AudioFileIO.read(s.file).getTag().getFirstArtwork();
            if (art != null) return new Reply(200, art.getMimeType() == null || art.getMimeType().isEmpty() ? "image/jpeg" : art.getMimeType(), art.getBinaryData());
        } catch (Exception e) { /* none in the file */ }
        File img = beside(s.file);
        return img == null ? null : new Reply(200, mime(img), img);
    }

    // ---- radio, podcasts, lyrics, listens, the weekly ----

    /** stations.txt: name | stream (an address, or a file in the folder) | tags | country code | state | kbps */
    static Object radio(String path, Map<String, String> q) {
        // Countries come sorted by station count, highest first, whereas radio-browser lists them
        // by name unless an order is asked. Its order and reverse parameters are not read here.
        if (path.equals("/json/countries")) return a(stations.stream().collect(Collectors.groupingBy(s -> s[3].toUpperCase(), Collectors.counting()))
            .entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
            .map(e -> o("name", country(e.getKey()), "iso_3166_1", e.getKey(), "stationcount", e.getValue())).toList());
        if (path.startsWith("/json/states/")) {
            String c = URLDecoder.decode(path.substring(13).replaceAll("/$", ""), UTF_8);
            return a(stations.stream().filter(s -> country(s[3].toUpperCase()).equalsIgnoreCase(c) && !s[4].isEmpty())
                .collect(Collectors.groupingBy(s -> s[4], Collectors.counting())).entrySet().stream()
                .map(e -> o("name", e.getKey(), "country", c, "stationcount", e.getValue())).toList());
        }
        if (!path.equals("/json/stations/search")) return null;
        String name = q.get("name"), tag = q.get("tag"), code = q.get("countrycode"), state = q.get("state");
        // Only name, tag, countrycode, state, their Exact switches, offset and limit are applied.
        // radio-browser's order, reverse and hidebroken parameters are ignored, so results keep
        // stations.txt order and a bitrate, click and vote sort has no effect.
        return a(stations.stream()
            .filter(s -> name == null || fold(s[0]).contains(fold(name)))
            .filter(s -> tag == null || ("true".equals(q.get("tagExact")) ? Arrays.stream(s[2].split(",")).anyMatch(t -> t.trim().equalsIgnoreCase(tag)) : fold(s[2]).contains(fold(tag))))
            .filter(s -> code == null || s[3].equalsIgnoreCase(code))
            .filter(s -> state == null || ("true".equals(q.get("stateExact")) ? s[4].equalsIgnoreCase(state) : fold(s[4]).contains(fold(state))))
            .skip(Long.parseLong(q.getOrDefault("offset", "0"))).limit(Long.parseLong(q.getOrDefault("limit", "100000")))
            .map(s -> {
                String url = s[1].matches("^[a-zA-Z][\\w+.-]*:.*") ? s[1] : whole(s[1], new File(root, "stations.txt"));
                return o("stationuuid", UUID.nameUUIDFromBytes((s[0] + "\n" + s[1]).getBytes(UTF_8)).toString(), "name", s[0], "url", url, "url_resolved", url,
                    "tags", s[2], "country", country(s[3].toUpperCase()), "countrycode", s[3].toUpperCase(), "state", s[4],
                    "bitrate", s[5].isEmpty() ? 0 : Integer.parseInt(s[5]), "codec", ext(new File(s[1])).toUpperCase(), "hls", 0,
                    "clickcount", 0, "clicktrend", 0, "votes", 0, "lastcheckok", 1);
            }).toList());
    }

    static Object itunes(String path, Map<String, String> q) {
        Matcher chart = Pattern.compile("/\\w+/rss/toppodcasts/limit=(\\d+)/json").matcher(path);
        if (chart.matches()) return o("feed", o("entry", a(feeds.stream().limit(Long.parseLong(chart.group(1)))
            .map(f -> o("id", o("attributes", o("im:id", "" + f.id)), "im:name", o("label", f.title))).toList())));
        List<String> ids = Arrays.asList(q.getOrDefault("id", "").split(","));
        List<Feed> found = path.equals("/lookup") ? feeds.stream().filter(f -> ids.contains("" + f.id)).toList()
            : path.equals("/search") && "podcast".equals(q.get("media")) ? feeds.stream().filter(f -> has(q.getOrDefault("term", ""), f.title, f.author)).toList()
            : path.equals("/search") ? List.of() : null;
        return found == null ? null : o("resultCount", found.size(), "results", a(found.stream().map(f -> o("kind", "podcast", "collectionId", f.id, "trackId", f.id,
            "collectionName", f.title, "trackName", f.title, "artistName", f.author, "feedUrl", own + "/feed/" + rel(f.file),
            "artworkUrl100", f.art, "artworkUrl600", f.art)).toList()));
    }

    static Object lrclib(String path, Map<String, String> q) throws IOException {
        // /api/get matches only on title and on the artist containing the asked name. The
        // album_name and duration that lrclib.net also uses to choose a record are ignored, so the
        // first title match wins even at a different length.
        List<Lrc> found = path.equals("/api/get") ? lrcs.stream().filter(l -> fold(l.title).equals(fold(q.get("track_name")))
                && fold(l.artist).contains(fold(q.get("artist_name")))).limit(1).toList()
            : path.equals("/api/search") ? lrcs.stream().filter(l -> has(q.getOrDefault("q", "") + " " + q.getOrDefault("track_name", "")
                + " " + q.getOrDefault("artist_name", ""), l.title, l.artist, l.album)).toList() : null;
        if (found == null) return null;
        List<JSONObject> out = new ArrayList<>();
        for (Lrc l : found) {
            String x = Files.readString(l.file.toPath());
            // A file without timed lines gives empty strings for syncedLyrics and plainLyrics,
            // while lrclib.net gives null for lyrics it lacks. instrumental is false here for
            // every record.
            out.add(o("id", Math.abs((long) l.file.hashCode()), "trackName", l.title, "artistName", l.artist, "albumName", l.album,
                "duration", l.seconds, "instrumental", false,
                "syncedLyrics", x.lines().filter(t -> t.matches("^\\[\\d+:\\d+.*")).collect(Collectors.joining("\n")),
                "plainLyrics", x.lines().filter(t -> t.matches("^\\[\\d+:\\d+.*")).map(t -> t.replaceAll("\\[[\\d:.]+]", "").trim()).collect(Collectors.joining("\n"))));
        }
        if (path.equals("/api/search")) return a(out);
        return out.isEmpty() ? new Reply(404, JSON, o("code", 404, "name", "TrackNotFound", "message", "Failed to find specified track")) : out.get(0);
    }

    /** listenbrainz.txt: "token name" a line; listens go to listens.jsonl, one a line. */
    static Object listenbrainz(String path, String auth, String body) throws IOException {
        String token = auth.replaceFirst("(?i)^token\\s+", "").trim(), user = null;
        File users = new File(root, "listenbrainz.txt");
        if (users.exists()) for (String l : Files.readAllLines(users.toPath())) if (l.trim().split("\\s+", 2)[0].equals(token) && l.trim().contains(" ")) user = l.trim().split("\\s+", 2)[1];
        if (path.equals("/1/validate-token")) return user == null ? o("code", 200, "message", "Token invalid.", "valid", false)
            : o("code", 200, "message", "Token valid.", "valid", true, "user_name", user);
        if (!path.equals("/1/submit-listens")) return null;
        if (user == null) return new Reply(401, JSON, o("code", 401, "error", "Invalid authorization token."));
        // The payload's listens are stored without checking their fields, unlike ListenBrainz,
        // which rejects a listen missing listened_at or track_metadata with a 400 error.
        JSONObject b = new JSONObject(body);
        // what is playing now is kept apart, as it is no listen
        String kept = b.optString("listen_type").equals("playing_now") ? "playing-now.jsonl" : "listens.jsonl";
        StringBuilder out = new StringBuilder();
        for (Object l : b.getJSONArray("payload")) out.append(((JSONObject) l).put("user_name", user)).append('\n');
        synchronized (Web.class) {
            Files.writeString(new File(root, kept).toPath(), out, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return o("status", "ok");
    }

    /** weekly.json, each pick found in the folder given its video, length, album and art. */
    static Object weekly() throws IOException {
        File f = new File(root, "weekly.json");
        if (!f.exists()) return null;
        JSONObject w = new JSONObject(Files.readString(f.toPath()));
        for (Object week : w.getJSONArray("weeks")) for (Object pick : ((JSONObject) week).getJSONArray("songs")) {
            JSONObject p = (JSONObject) pick;
            music().filter(s -> fold(s.title).equals(fold(p.optString("title"))) && fold(s.artist).equals(fold(p.optString("artist")))).findFirst().ifPresent(s -> {
                if (p.optString("video").isEmpty()) p.put("video", s.id);
                if (!p.has("seconds")) p.put("seconds", s.seconds);
                if (!p.has("album")) p.put("album", s.album);
                if (!p.has("art") && s.pic) p.put("art", "https://i.ytimg.com/vi/" + s.id + "/hqdefault.jpg");
            });
        }
        return w;
    }

    // ---- shapes ----

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONArray a(Object... xs) {
        JSONArray j = new JSONArray();
        for (Object x : xs) if (x != null) j.put(x);
        return j;
    }

    static JSONArray a(Collection<?> xs) { return new JSONArray(xs); }

    static JSONObject runs(Object... rs) { return o("runs", a(Arrays.stream(rs).map(r -> r instanceof String s ? o("text", s) : r).toList())); }

    static JSONObject run(String text, JSONObject nav) { return o("text", text, "navigationEndpoint", nav); }

    static JSONObject nav(String type, String id) {
        return o("browseEndpoint", o("browseId", id, "browseEndpointContextSupportedConfigs",
            o("browseEndpointContextMusicConfig", o("pageType", "MUSIC_PAGE_TYPE_" + type))));
    }

    static JSONObject thumbs(Song s) {
        return s == null ? null : o("musicThumbnailRenderer", o("thumbnail", o("thumbnails",
            a(o("url", "https://i.ytimg.com/vi/" + s.id + "/hqdefault.jpg", "width", 480, "height", 360)))));
    }

    static JSONObject page(Object... shelves) {
        return o("contents", o("singleColumnBrowseResultsRenderer", o("tabs", a(o("tabRenderer", o("content", o("sectionListRenderer", o("contents", a(shelves)))))))));
    }

    static JSONObject carousel(String title, List<JSONObject> items) {
        return items.isEmpty() ? null : o("musicCarouselShelfRenderer", o("header", o("musicCarouselShelfBasicHeaderRenderer", o("title", runs(title))), "contents", a(items)));
    }

    static JSONObject col(JSONObject text) { return o("musicResponsiveListItemFlexColumnRenderer", o("text", text)); }

    /** A song or video as a list row. */
    static JSONObject row(Song s) {
        JSONObject by = run(s.artist, nav("ARTIST", uc(s.artist)));
        return o("musicResponsiveListItemRenderer", o(
            "flexColumns", a(col(runs(run(s.title, o("watchEndpoint", o("videoId", s.id))))),
                col(runs(by)), s.video ? null : col(runs(run(s.album, nav("ALBUM", album(s)))))),
            "fixedColumns", a(o("musicResponsiveListItemFixedColumnRenderer", o("text", runs(clock(s.seconds))))),
            "playlistItemData", o("videoId", s.id),
            "navigationEndpoint", s.video ? o("watchEndpoint", o("videoId", s.id, "watchEndpointMusicSupportedConfigs",
                o("watchEndpointMusicConfig", o("musicVideoType", "MUSIC_VIDEO_TYPE_OMV")))) : null,
            "thumbnail", thumbs(s.pic ? s : null)));
    }

    static JSONObject panel(Song s) {
        return o("playlistPanelVideoRenderer", o("videoId", s.id, "title", runs(s.title), "lengthText", runs(clock(s.seconds)),
            "longBylineText", runs(run(s.artist, nav("ARTIST", uc(s.artist))), " • ", run(s.album, nav("ALBUM", album(s))), " • ", "" + s.year),
            "shortBylineText", runs(s.artist), "thumbnail", thumbs(s.pic ? s : null)));
    }

    static JSONObject entry(String type, String id, String title, JSONObject sub, Song face) {
        return o("musicResponsiveListItemRenderer", o("flexColumns", a(col(runs(title)), col(sub)), "navigationEndpoint", nav(type, id), "thumbnail", thumbs(face)));
    }

    static JSONObject tile(String type, String id, String title, JSONObject sub, Song face) {
        return o("musicTwoRowItemRenderer", o("title", runs(title), "subtitle", sub, "navigationEndpoint", nav(type, id), "thumbnailRenderer", thumbs(face)));
    }

    static JSONObject tile(Album al) { return tile("ALBUM", al.id, al.title, runs(al.kind(), " • ", al.by, " • ", "" + al.year), face(al.songs)); }

    static JSONObject tile(String list) {
        List<Song> l = lists.get(list).get();
        return tile("PLAYLIST", "VL" + list, titles.get(list), runs("Playlist", " • ", l.size() + " songs"), face(l));
    }

    static JSONObject artistTile(String id) { return tile("ARTIST", id, artists.get(id), runs("Artist"), face(by(artists.get(id)))); }

    // ---- small parts ----

    static Stream<Song> music() { return songs.values().stream().filter(s -> !s.video); }

    static Stream<Song> videos() { return songs.values().stream().filter(Song::video); }

    static List<Song> by(String name) { return music().filter(s -> s.artist.equals(name) || s.by.equals(name)).toList(); }

    static Stream<Album> newest() {
        return albums.values().stream().sorted(Comparator.comparingInt((Album al) -> -al.year)
            .thenComparingLong(al -> -al.songs.stream().mapToLong(s -> s.file.lastModified()).max().orElse(0)));
    }

    static Song face(List<Song> l) { return l.stream().filter(Song::pic).findFirst().orElse(null); }

    static Lrc lrcOf(Song s) {
        return lrcs.stream().filter(l -> fold(l.title).equals(fold(s.title)) && fold(l.artist).contains(fold(s.artist))).findFirst().orElse(null);
    }

    static String uc(String name) { return "UC" + hash("u" + name, 22); }

    static String album(Song s) { return "MPREb_" + hash("a" + s.by + "\n" + s.album, 11); }

    static String hash(String s, int n) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))).substring(0, n);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String fold(String s) { return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim(); }

    static boolean has(String q, String... fields) {
        String hay = fold(String.join(" ", fields));
        return Arrays.stream(fold(q).split("[^\\p{L}\\p{N}]+")).allMatch(hay::contains);
    }

    static String tag(Tag t, FieldKey k, String or) {
        try { String v = t == null ? "" : t.getFirst(k).trim(); return v.isEmpty() ? or : v; } catch (RuntimeException e) { return or; }
    }

    static String clock(int s) { return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60); }

    static String country(String code) { return new Locale("", code).getDisplayCountry(Locale.ENGLISH); }

    static int year(File f) { return Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).getYear(); }

    static String ext(File f) { String n = f.getName(); return n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase() : ""; }

    static String base(File f) { String n = f.getName(); return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n; }

    static String mime(File f) { return MIME.getOrDefault(ext(f), "application/octet-stream"); }

    static File beside(File f) {
        return Stream.of("jpg", "jpeg", "png").map(e -> new File(f.getParentFile(), base(f) + "." + e)).filter(File::isFile).findFirst().orElse(null);
    }

    /** The file's path in the folder, as it goes in an address. */
    static String rel(File f) {
        return StreamSupport.stream(root.toPath().relativize(f.toPath()).spliterator(), false)
            .map(p -> URLEncoder.encode(p.toString(), UTF_8).replace("+", "%20")).collect(Collectors.joining("/"));
    }

    /** An address a feed or the stations file gives relative to itself, made whole on this address. */
    static String whole(String link, File from) {
        if (link.matches("^[a-zA-Z][\\w+.-]*:.*")) return link;
        try { return own + "/file/" + rel(new File(from.getParentFile(), link).getCanonicalFile()); } catch (IOException e) { return link; }
    }
}
