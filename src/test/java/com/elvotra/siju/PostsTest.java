/*
 * Each test signs an account in with the app servers and then drives the post screens under
 * Robolectric. fromPostResults builds a chat's post-results card in a bare activity and taps one
 * of its buttons to get the intent that starts the post or subscription screen. newPost fills the
 * post form, including a picture returned as if from the camera, and pickCategory chooses a
 * category through the strip and its dialog. After submitting, the tests poll until the screen
 * finishes, then compare what the app stored locally with what the post server recorded.
 */
package com.elvotra.siju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.Camera.CameraActivity;
import com.elvotra.siju.Post.PostCreateActivity;
import com.elvotra.siju.Post.PostDraft;
import com.elvotra.siju.Post.PostRepository;
import com.elvotra.siju.Post.PostResultsAdapter;
import com.elvotra.siju.Post.Subscription;
import com.elvotra.siju.Post.SubscriptionCreateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AppServers;
import standin.PostServer;

/** Sale posts and post-feed subscriptions, sent to this machine's post server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    @Before
    public void account() throws Exception {
        AppServers.start();
        // The account is saved with an empty password and applied to the AppSettings instance
        // before any screen is built.
        AppSettings.saveEmailPassword("ana@nauta.cu", "");
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).updateAccount(RuntimeEnvironment.getApplication());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), running main-looper work on
        // each pass. It returns silently on timeout, so the caller's own asserts report the
        // failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs any work posted by the last step, even when the condition was already
        // true on the first check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapItem(RecyclerView recycler, int position) {
        // RecyclerView only creates item views during layout. Without this measure and layout
        // (exactly 1080 wide, at most 1920 tall), findViewHolderForAdapterPosition would return
        // null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a category in the strip, then the first subcategory in the dialog it opens. */
    private static void pickCategory(Activity activity, int position) {
        tapItem(activity.findViewById(R.id.category_recycler), position);
        // The subcategory dialog is the most recently shown one; its grid is measured and laid out
        // like the strip so that child 0 exists.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        grid.getChildAt(0).findViewById(R.id.container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps "Publicar" (0) or "Suscribirse" (1) on the last card of a chat's post results (a type 19 row with a
     * search filter) and returns the intent it starts.
     */
    private static Intent fromPostResults(int action) {
        // A plain activity hosts the results list, so the adapter runs without the real chat
        // screen.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView results = new RecyclerView(chat);
        results.setLayoutManager(new LinearLayoutManager(chat, LinearLayoutManager.HORIZONTAL, false));
        ChatMessage message = new ChatMessage();
        message.type = 19;
        // Type 19 with an empty result array; PostRepository.search reads this message to build
        // the card list.
        message.valueJson = "{\"result\":[]}";
        List<PostDraft> found = PostRepository.getInstance(chat, AppSettings.getInstance(chat)).search(message);
        // A null entry is appended after the search results, so the list search returns must be
        // mutable.
        found.add(null);
        results.setAdapter(new PostResultsAdapter(chat, found, message, message.valueJson));
        chat.setContentView(results);
        tapItem(results, 0);
        ((ViewGroup) results.findViewHolderForAdapterPosition(0).itemView).getChildAt(action).performClick();
        // The started activity is only recorded; callers build the target screen from this intent.
        return shadowOf(chat).getNextStartedActivity();
    }

    /** Opens the new-post screen, takes a picture through the camera's result and fills the fields. */
    private static PostCreateActivity newPost(String title) throws Exception {
        PostCreateActivity activity = Robolectric.buildActivity(PostCreateActivity.class, fromPostResults(0))
                .setup().get();
        ((ViewGroup) activity.findViewById(R.id.ll_pictures)).getChildAt(0).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File picture = File.createTempFile("post", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getPath());
        // UPLOAD_MODEL carries the list of picked file paths, here just the one temporary file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putStringArrayListExtra("UPLOAD_MODEL", paths));

        ((EditText) activity.findViewById(R.id.post_title)).setText(title);
        ((EditText) activity.findViewById(R.id.post_description)).setText("Bicicleta de montaña\ncon cambios nuevos");
        ((EditText) activity.findViewById(R.id.post_price)).setText("120.5");
        // Strip position 5; the sale test expects it to be sent as cat "6".
        pickCategory(activity, 5);
        return activity;
    }

    @Test
    public void aSalePostReachesThePostServer() throws Exception {
        PostCreateActivity activity = newPost("Bicicleta roja");
        activity.findViewById(R.id.rl_apply).performClick();
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        List<PostDraft> drafts = PostDraft.listAll(PostDraft.class);
        assertEquals(1, drafts.size());
        PostDraft draft = drafts.get(0);
        // A pending value of 0 and a server record keyed by the draft's postId show the upload
        // completed.
        assertEquals(0, draft.pending);
        JSONObject sent = PostServer.posts().get(draft.postId);
        assertNotNull(sent);
        assertEquals("Bicicleta roja", sent.getString("title"));
        assertEquals("Bicicleta de montaña\ncon cambios nuevos", sent.getString("description"));
        assertEquals("6", sent.getString("cat"));
        // The subcategory is whichever one the dialog's first cell holds, so it is read back from
        // the draft instead of being hard-coded.
        assertEquals(String.valueOf(draft.subCategoryId), sent.getString("sub"));
        assertEquals("120.5", sent.getString("price"));
        assertEquals("ana@nauta.cu", sent.getString("mail"));
        assertEquals("AQID", sent.getString("img1"));
    }

    @Test
    public void aTooShortTitleIsRefusedAndNothingIsSent() throws Exception {
        PostCreateActivity activity = newPost("Bici");
        // Counted before submitting, so the check at the end does not need an empty server.
        int before = PostServer.posts().size();
        View apply = activity.findViewById(R.id.rl_apply);
        apply.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // "Bici" has 4 characters, under the 5-character minimum the message states, so the click
        // only shows this toast.
        assertEquals("Debes especificar nombre válido para tu producto con 5  a 50 caracteres máximo",
                ShadowToast.getTextOfLatestToast());
        // The refused form stays open with its button enabled; no draft is stored and nothing is
        // sent.
        assertTrue(apply.isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(0, PostDraft.count(PostDraft.class));
        assertEquals(before, PostServer.posts().size());
    }

    @Test
    public void aFeedSubscriptionIsSentAndStored() throws Exception {
        List<Intent> added = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the screen is built so that every add_subscription broadcast sent on
        // save is collected.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                added.add(intent);
            }
        }, new IntentFilter("com.elvotra.siju.actions.add_subscription"));
        SubscriptionCreateActivity activity = Robolectric.buildActivity(SubscriptionCreateActivity.class, fromPostResults(1))
                .setup().get();
        tapItem(activity.findViewById(R.id.subscriptions_list_type), 2); // type 3: a phrase
        ((TextView) activity.findViewById(R.id.txt_text)).setText("ganga total");
        activity.findViewById(R.id.rl_apply).performClick();
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        List<Subscription> stored = Subscription.listAll(Subscription.class);
        assertEquals(1, stored.size());
        Subscription subscription = stored.get(0);
        assertEquals(3, subscription.type);
        assertEquals("Procesando", subscription.getStatusText());
        // The server keys subscriptions by codeUnique; a phrase subscription is sent with an empty
        // cat.
        JSONObject sent = PostServer.subscriptions().get(subscription.codeUnique);
        assertEquals("ganga total", sent.getString("textSuscription"));
        assertEquals("", sent.getString("cat"));
        assertEquals(1, added.size());
        // The primitive from getLongExtra is boxed to Long so it compares with getId's Long; a
        // missing extra yields 0 and fails the check.
        assertEquals(subscription.getId(), (Long) added.get(0).getLongExtra("ID", 0));
    }
}
