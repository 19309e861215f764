// The Unity host runner: a stand-in for the Unity engine's side of the game. Under Robolectric it takes
// UnityPlayerActivity through its lifecycle, then plays a calls file line by line as Unity's C# would
// (AndroidJavaClass.CallStatic), printing each call, its result, and every UnitySendMessage that comes back.
// Start it with ./start FILE (see README.md).
package unityhost;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sybenex.aion.legions.of.war.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHost {
    /** Packages where simple class names of a calls file are looked up. */
    static final String[] PACKAGES = {
            "com.sybenex.android.mop.unity.", "com.sybenex.android.mop.", "com.sybenex.crashreport.",
            "com.sybenex.zendesk3.", "com.velrevel.systemutils.", "com.velrevel.diskutility.",
            "com.unity3d.player.", "com.sybenex.aion.legions.of.war.", "unityhost.", "java.lang."};

    /** Values of the ${name} placeholders: the loopback addresses of the server stand-ins. */
    final Map<String, String> vars = new HashMap<>();
    /** The activities on screen, the game's first; each with the one that started it. */
    final Deque<Screen> screens = new ArrayDeque<>();
    Activity activity;
    /** The system's screen (camera, gallery) last started for a result, and the activity waiting for it. */
    IntentForResult systemScreen;
    Activity systemScreenCaller;

    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void play() throws Exception {
        File calls = new File(System.getProperty("calls"));
        vars.put("api", ApiServer.start());
        vars.put("config", vars.get("api"));
        vars.put("crash", new CrashServer(true).url());
        vars.put("cligate.host", "127.0.0.1");
        vars.put("cligate.port", String.valueOf(CliGateServer.start()));
        // The device's part: its disks are this machine's.
        File disk = new File("/");
        for (File dir : new File[] {Environment.getDataDirectory(), Environment.getExternalStorageDirectory(),
                Environment.getRootDirectory()}) {
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        screens.push(new Screen(controller, null, controller.getIntent(), -1));
        say("activity onCreate");
        controller.create();
        activity = controller.get();
        say("activity onStart");
        controller.start().postCreate(null);
        say("activity onResume");
        controller.resume().visible().windowFocusChanged(true);
        settle();
        say("activity content: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());
        for (String raw : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
            String line = substitute(raw.trim());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            say("> " + line);
            try {
                run(line, calls.getParentFile());
            } catch (InvocationTargetException e) {
                say("  ! " + e.getCause());
            } catch (Exception e) {
                say("  ! " + e);
            }
            settle();
        }
        while (!screens.isEmpty()) {
            Activity a = screens.peek().controller.get();
            say("activity " + a.getClass().getSimpleName() + " onPause, onStop, onDestroy");
            screens.pop().controller.pause().stop().destroy();
            if (!screens.isEmpty()) {
                settle();
            }
        }
    }

    void run(String line, File dir) throws Exception {
        if (line.startsWith("wait ")) {
            long ms = Long.parseLong(line.substring(5).trim());
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                printMessages();
                fireAlarms();
            }
            return;
        }
        if (line.startsWith("shot ")) {
            File f = new File(line.substring(5).trim());
            shot(f.isAbsolute() ? f : new File(dir, f.getPath()));
            return;
        }
        if (line.equals("back")) {
            // The Back key, down and up: the dialog on top (its key listener first) or else the top activity gets it.
            Dialog d = topDialog();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (d != null) {
                    d.dispatchKeyEvent(key);
                } else {
                    top().dispatchKeyEvent(key);
                }
            }
            return;
        }
        if (line.equals("grant") || line.equals("deny")) {
            answerPermissions(line.equals("grant"));
            return;
        }
        if (line.startsWith("pick ") || line.equals("cancel")) {
            File f = new File(line.substring(line.indexOf(' ') + 1).trim());
            answerSystemScreen(line.equals("cancel") ? null : f.isAbsolute() ? f : new File(dir, f.getPath()));
            return;
        }
        String[] parts = line.split(" \\| ", -1);
        if (parts[0].startsWith("link ")) {
            // The user follows a link in the page of the web view with that id.
            WebView web = (WebView) find(parts[0].substring(5).trim());
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, parts[1])) {
                web.loadUrl(parts[1]);
            }
            return;
        }
        if (parts[0].startsWith("fcm ")) {
            pushMessage(parts[0].substring(4).trim(), new JSONObject(parts.length > 1 ? parts[1] : "{}"));
            return;
        }
        if (parts[0].startsWith("notification ")) {
            tapNotification(Integer.parseInt(parts[0].substring(13).trim()));
            return;
        }
        if (parts[0].startsWith("tap ")) {
            View v = find(parts[0].substring(4).trim());
            say("  tap " + v.getClass().getSimpleName() + (v.performClick() ? "" : " (nothing listens)"));
            return;
        }
        if (parts[0].startsWith("type ")) {
            ((TextView) find(parts[0].substring(5).trim())).setText(parts.length > 1 ? parts[1] : "");
            return;
        }
        String target = parts[0].trim();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        int dot = target.lastIndexOf('.');
        String method = target.substring(dot + 1);
        String[] path = target.substring(0, dot).split("\\.");
        // The longest leading part that names a class is the class; what follows is a static member.
        Class<?> cls = null;
        int used = 0;
        for (int i = path.length; i > 0 && cls == null; i--) {
            cls = findClass(String.join(".", Arrays.copyOfRange(path, 0, i)));
            used = i;
        }
        if (cls == null) {
            throw new ClassNotFoundException(target);
        }
        Object self = null;
        for (int i = used; i < path.length; i++) {
            String member = path[i];
            Class<?> of = self == null ? cls : self.getClass();
            if (member.endsWith("()")) {
                Method m = of.getMethod(member.substring(0, member.length() - 2));
                self = m.invoke(self);
            } else {
                Field f = of.getField(member);
                self = f.get(self);
            }
            if (self == null) {
                throw new NullPointerException(member + " is null");
            }
        }
        Class<?> on = self == null ? cls : self.getClass();
        for (Method m : methods(on)) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length
                    || (self == null) != Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Object[] values;
            try {
                values = convert(m.getParameterTypes(), args);
            } catch (IllegalArgumentException e) {
                continue;
            }
            Object result = m.invoke(self, values);
            say("  = " + (m.getReturnType() == void.class ? "(void)" : String.valueOf(result)));
            last = m.getReturnType() == void.class ? last : String.valueOf(result);
            return;
        }
        throw new NoSuchMethodException(on.getName() + "." + method + " with " + args.length + " arguments");
    }

    static Class<?> findClass(String name) {
        for (String p : Character.isUpperCase(name.charAt(0)) ? PACKAGES : new String[] {""}) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // try the next package
            }
        }
        return null;
    }

    Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = convert(types[i], args[i].trim());
        }
        return values;
    }

    Object convert(Class<?> type, String arg) {
        try {
            if (arg.equals("null") && !type.isPrimitive()) {
                return null;
            }
            if (type == String.class || type == Object.class || type == CharSequence.class) {
                return arg.equals("\"\"") ? "" : arg;
            }
            if (type == int.class || type == Integer.class) {
                return Integer.decode(arg);
            }
            if (type == long.class || type == Long.class) {
                return Long.decode(arg);
            }
            if (type == boolean.class || type == Boolean.class) {
                if (!arg.equals("true") && !arg.equals("false")) {
                    throw new IllegalArgumentException(arg);
                }
                return Boolean.valueOf(arg);
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(arg);
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(arg);
            }
            if (Context.class.isAssignableFrom(type) && arg.equals("activity")) {
                return activity;
            }
            if (type == JSONObject.class) {
                return new JSONObject(arg);
            }
            if (type == JSONArray.class) {
                return new JSONArray(arg);
            }
            if (type == List.class) {
                // A JSON array, as the list of its values.
                JSONArray array = new JSONArray(arg);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.get(i));
                }
                return list;
            }
            if (type == Map.class) {
                JSONObject object = new JSONObject(arg);
                Map<String, Object> map = new HashMap<>();
                for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, object.get(key));
                }
                return map;
            }
            if (type.isEnum()) {
                return Enum.valueOf(type.asSubclass(Enum.class), arg);
            }
            if (type.isInterface()) {
                return proxy(type, arg);
            }
        } catch (NumberFormatException | org.json.JSONException e) {
            throw new IllegalArgumentException(arg, e);
        }
        throw new IllegalArgumentException(type.getName() + " from " + arg);
    }

    /** As Unity's AndroidJavaProxy: an interface whose every call is printed, named as the argument. */
    Object proxy(Class<?> type, String name) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(p) : name;
            }
            say("  " + name + "." + m.getName() + "(" + (a == null ? "" : String.valueOf(Arrays.asList(a))
                    .replaceAll("^\\[|\\]$", "")) + ")");
            // An answer of one value is what the line answered, for ${last}.
            last = a != null && a.length == 1 ? String.valueOf(a[0]) : last;
            // Each call returns a fixed default by its return type (false, 0, 0L, otherwise null)
            // and runs nothing else. Unity's AndroidJavaProxy instead runs the C# method of that
            // name and returns what it gives.
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }

    String substitute(String line) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v = m.group(1).matches("last(\\..+)?") ? last(m.group(1)) : vars.get(m.group(1));
            if (v == null) {
                throw new IllegalArgumentException("no value for ${" + m.group(1) + "}");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        return m.appendTail(out).toString();
    }

    /** The value the last call returned, or the last message to Unity: whole (${last}) or a key of its JSON (${last.data.key}). */
    String last;

    String last(String name) {
        Object value = last;
        try {
            for (String key : name.substring(4).split("\\.")) {
                value = key.isEmpty() ? value : new JSONObject(String.valueOf(value)).opt(key);
            }
        } catch (org.json.JSONException e) {
            return null;
        }
        return value == null ? null : String.valueOf(value);
    }

    Activity top() {
        return screens.peek().controller.get();
    }

    /** The dialog showing on top of the top activity, or null. */
    Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == top())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The view named by its id, or the one showing that text, in the dialog on top or else the top activity. */
    View find(String name) {
        Dialog d = topDialog();
        View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        if (v == null && (id = root.getResources().getIdentifier(name, "id", "android")) != 0) {
            v = root.findViewById(id);
        }
        if (v == null) {
            v = findText(root, name);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " on screen");
        }
        return v;
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The system's part in activities: starts those the code started, as the system would, and takes finished
     * ones off the screen, handing their result to the one that started them. Says whether anything changed.
     */
    boolean switchActivities() {
        boolean changed = false;
        IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = started.intent;
            ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
            Class<?> cls = info == null ? null : findClass(info.activityInfo.name);
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                say("  started " + intent.toUri(0) + " (a screen of the system, not here)");
                // The permission dialog is answered by grant and deny; a camera or gallery by pick and cancel.
                if (started.requestCode >= 0 && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                    systemScreen = started;
                    for (Screen s : screens) {
                        if (!s.controller.get().isFinishing()) {
                            systemScreenCaller = s.controller.get();
                            break;
                        }
                    }
                }
                continue;
            }
            Screen running = null;
            for (Screen s : screens) {
                running = s.controller.get().getClass() == cls ? s : running;
            }
            // An activity that is already running and is not of the standard launch mode, or an
            // intent with FLAG_ACTIVITY_SINGLE_TOP, always closes every screen above that activity
            // and delivers the intent to it. On Android, a singleTop activity that is not on top
            // gets a new instance instead.
            if (running != null && (info.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                while (screens.peek() != running) {
                    screens.pop().controller.pause().stop().destroy();
                }
                say("  activity " + cls.getSimpleName() + " gets the new intent " + intent.toUri(0));
                running.controller.newIntent(intent);
                continue;
            }
            Screen caller = screens.peek();
            caller.controller.pause();
            say("  activity " + cls.getSimpleName() + " started");
            screens.push(new Screen(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup(), caller,
                    intent, started.requestCode));
        }
        while (screens.size() > 1 && top().isFinishing()) {
            changed = true;
            Screen s = screens.pop();
            Activity a = s.controller.get();
            s.controller.pause().stop().destroy();
            say("  activity " + a.getClass().getSimpleName() + " finished, result " + shadowOf(a).getResultCode());
            if (s.requestCode >= 0) {
                shadowOf(s.caller.controller.get()).receiveResult(s.intent, shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
            }
            s.caller.controller.resume();
        }
        return changed;
    }

    /** The system's permission dialog: the user's answer to the top activity's last request. */
    void answerPermissions(boolean grant) {
        PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        // Every requested permission gets the same answer. Android's dialog asks for each
        // permission, so the user can grant some and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(top().getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(top().getApplication()).denyPermissions(permissions);
        }
        for (String permission : permissions) {
            // Once denied, a permission may be asked for again with a rationale.
            shadowOf(top().getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        }
        say("  " + (grant ? "granted " : "denied ") + Arrays.toString(permissions));
        top().onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    /**
     * The camera or gallery screen answers: with the picture file (the camera writes it where it was asked,
     * the gallery hands a media entry of it), or cancelled when file is null.
     */
    void answerSystemScreen(File file) throws Exception {
        Intent intent = systemScreen.intent;
        Intent result = null;
        if (file != null && intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
            try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Files.copy(file.toPath(), out);
            }
        } else if (file != null) {
            ShadowContentResolver.registerProviderInternal("media", new Gallery(file));
            // Any picked file gets the same entry id 1, and a second pick replaces the provider
            // under "media".
            result = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        }
        say("  " + intent.getAction() + (file == null ? " cancelled" : " answers " + file.getName()));
        shadowOf(systemScreenCaller).receiveResult(intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        systemScreen = null;
    }

    /** The gallery's media store, holding the one picture picked. */
    public static class Gallery extends ContentProvider {
        final File file;

        public Gallery(File file) {
            this.file = file;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The query ignores the uri, projection, selection and sort order, and always gives
            // one row with only the DATA column, holding the picked file's path. A real media
            // store gives the columns asked for, and only the rows that match.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // This is a fixed wildcard type, where the media store names the image's concrete
            // type.
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert keeps nothing and gives null, and delete and update change nothing and give
            // 0. The media store would add, remove or change entries.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Runs the main looper and lets background work finish: returns after 300 ms with nothing new. */
    void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= printMessages();
            busy |= switchActivities();
            busy |= printDialog();
            busy |= startServices();
            busy |= printNotifications();
            busy |= fireAlarms();
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if (now - quietSince >= 300) {
                return;
            }
            Thread.sleep(10);
        }
    }

    boolean printMessages() {
        boolean any = false;
        for (String[] m; (m = UnityPlayer.sentMessages.poll()) != null; any = true) {
            say("  UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
            last = m[2];
        }
        return any;
    }

    Dialog lastDialog;

    /** Prints a dialog that has come on top since the last look; says whether there was one. */
    boolean printDialog() {
        Dialog d = topDialog();
        if (d == lastDialog) {
            return false;
        }
        lastDialog = d;
        if (d != null) {
            say("  dialog " + (d instanceof AlertDialog ? "\"" + shadowOf((AlertDialog) d).getTitle() + "\": "
                    + shadowOf((AlertDialog) d).getMessage() : d.getClass().getName()) + " shows");
        }
        return true;
    }

    /** Draws the activity window and, centred on it, the dialog showing on top into one PNG file. */
    void shot(File file) throws Exception {
        View window = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        window.draw(canvas);
        Dialog d = topDialog();
        if (d != null) {
            View v = d.getWindow().getDecorView();
            // The dialog is always centred over a fixed half-black dim. Android places it by its
            // window's gravity and dims by the dim amount its window asks for.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
        }
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        say("  shot " + file);
    }

    /** The push service's part: hands a message from `from` to the app's messaging service, as FCM would. */
    @SuppressWarnings("unchecked")
    void pushMessage(String from, JSONObject data) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        ResolveInfo info = activity.getPackageManager().resolveService(event, 0);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.getString(key));
        }
        say("  push from " + from + " to " + info.serviceInfo.name);
        Class<FirebaseMessagingService> cls = (Class<FirebaseMessagingService>) findClass(info.serviceInfo.name);
        // Each message builds and creates a new service instance and calls onMessageReceived on
        // this thread. Android keeps a running service instance and runs onCreate only once.
        Robolectric.buildService(cls, event).create().get().onMessageReceived(new RemoteMessage(from, map));
    }

    /** The user taps a notification: the system sends its content intent (and takes an auto-cancel one away). */
    void tapNotification(int id) throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(id);
        if (n == null) {
            throw new IllegalArgumentException("no notification " + id);
        }
        n.contentIntent.send();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(id);
        }
    }

    final Set<Notification> shownNotifications = new HashSet<>();

    /** Prints each notification posted since the last look; says whether there was one. */
    boolean printNotifications() {
        boolean any = false;
        for (StatusBarNotification s : ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification n = s.getNotification();
            if (shownNotifications.add(n)) {
                any = true;
                say("  notification " + s.getId() + " shows: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return any;
    }

    /** The system's part in services: runs each one the code started. */
    boolean startServices() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; any = true) {
            ResolveInfo info = activity.getPackageManager().resolveService(intent, 0);
            Class<?> cls = info == null ? null : findClass(info.serviceInfo.name);
            say("  service " + (cls == null ? intent.toUri(0) + " (not here)" : cls.getSimpleName() + " started: " + intent.getAction()));
            if (cls != null) {
                // Every start gets flags 0 and startId 1 on a newly built and created instance.
                // Android reuses a running service and gives each start a new, higher startId.
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
        return any;
    }

    /** The system's part in alarms: fires the next one once it is due; says whether it did. */
    boolean fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        boolean wallClock = next != null && (next.type == AlarmManager.RTC || next.type == AlarmManager.RTC_WAKEUP);
        if (next == null || next.triggerAtTime > (wallClock ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime())) {
            return false;
        }
        say("  alarm fires: " + shadowOf(next.operation).getSavedIntent().getComponent().getShortClassName());
        // Only one due alarm fires per call, so several due alarms fire over successive calls of
        // settle or wait. The system delivers all the alarms that are due.
        alarms.fireAlarm(next);
        return true;
    }

    static void say(String s) {
        System.out.println(s);
    }

    /** The public methods, then the class's own others: Unity's CallStatic (JNI) reaches those too. */
    static List<Method> methods(Class<?> on) {
        List<Method> methods = new ArrayList<>(Arrays.asList(on.getMethods()));
        for (Method m : on.getDeclaredMethods()) {
            if (!Modifier.isPublic(m.getModifiers())) {
                m.setAccessible(true);
                methods.add(m);
            }
        }
        return methods;
    }
}
