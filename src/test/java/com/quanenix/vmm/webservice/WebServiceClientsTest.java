/*
 * Calls each web-service client directly against the test server. answer, from AppTestBase, and
 * completion turn a callback into a returned value by waiting for it; map and list cast the parsed
 * results so nested fields can be read. The read test checks one value per call. The write test
 * changes data through one call and reads it back through another, so each write is seen as the
 * server stores it.
 */
package com.quanenix.vmm.webservice;

import static org.junit.Assert.assertEquals;

import com.quanenix.vmm.AppTestBase;
import com.quanenix.vmm.data.CompletionHandler;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebServiceClientsTest extends AppTestBase {

    /** The same for a CompletionCallback; a failure comes back as "failure: ...". */
    static String completion(Consumer<CompletionHandler.CompletionCallback> call) {
        // The AtomicReference lets the anonymous callback hand its result to the wait's lambda.
        // Because null means not yet answered, a success with a null string would never end the
        // wait.
        final AtomicReference<String> answer = new AtomicReference<>();
        call.accept(new CompletionHandler.CompletionCallback() {
            @Override
            public void callbackSuccessHandler(String responseString) {
                answer.set(responseString);
            }

            @Override
            public void callbackFailureHandler(String errorString) {
                // The prefix keeps a failure apart from a success whose text happens to match.
                answer.set("failure: " + errorString);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Unchecked casts: a value of another type fails here with ClassCastException.
     */
    static Map<?, ?> map(Object o) {
        return (Map<?, ?>) o;
    }

    static List<?> list(Object o) {
        return (List<?>) o;
    }

    @Test
    public void readCallsAnswerFromTheServerData() {
        String token = logIn();
        assertEquals(EMAIL, map(map(answer(cb -> UserClient.getInstance().getUserProfileByToken(token, cb))).get("user")).get("email"));
        assertEquals(EMAIL, map(answer(cb -> UserClient.getInstance().getCurrentUserEmailByToken(token, cb))).get("email"));
        assertEquals("Gate Code", map(answer(cb -> UserClient.getInstance().getUserSettingsByToken(token, cb))).get("wo_custom_field1"));
        answer(cb -> UserClient.getInstance().sendForgotPasswordEmail(EMAIL, cb));
        // The forgot-password call is checked through the server's record of reset requests rather
        // than through its answer.
        assertEquals(Arrays.asList(EMAIL), server.passwordResets);

        assertEquals(5, list(answer(cb -> ProjectClient.getInstance().loadProjectList(token, cb))).size());
        assertEquals("Oak Ridge Kitchen", map(answer(cb -> ProjectClient.getInstance().loadProjectByID(token, "102", cb))).get("name"));
        assertEquals("Jordan Park", map(answer(cb -> ProjectClient.getInstance().loadProjectSummary(token, "102", cb))).get("primary_contact"));
        assertEquals("Driveway", map(list(answer(cb -> ProjectClient.getInstance().loadProjectCustomFieldsByTokenAndProjectID(token, "102", cb))).get(0)).get("value"));
        assertEquals(3, list(answer(cb -> TaskClient.getInstance().loadTasksByProjectID(token, "102", cb))).size());
        assertEquals("Reface cabinet boxes", map(answer(cb -> TaskClient.getInstance().loadTaskByTaskID(token, "102", "1007", cb))).get("description"));
        assertEquals(2, list(answer(cb -> TimeSegmentClient.getInstance().loadTimeSegmentsByTaskID(token, "101", "1003", cb))).size());
        assertEquals(2, list(answer(cb -> MediaClient.getInstance().loadMediaForTask(token, "101", "1003", cb))).size());

        assertEquals("85 Oak Ridge Dr, Springfield, IL 62711, USA",
                completion(cb -> MapClient.getInstance().getAddressFromLatitudeAndLongitude(39.7703, -89.7181, cb)));
        Map<?, ?> place = map(list(map(answer(cb -> MapClient.getInstance().getLatLongFromAddress("410 Cedar St Unit 12, Chatham, IL, 62629", cb))).get("results")).get(0));
        // The comparison uses a tolerance of 1e-9 because the latitude is a parsed double.
        assertEquals(39.6761, (Double) map(map(place.get("geometry")).get("location")).get("lat"), 1e-9);
    }

    @Test
    public void writeCallsChangeTheServerAnswers() throws Exception {
        String token = logIn();
        // Numbers in these answers are Double values, so the success flag compares as 0.0 and ids
        // are parsed or narrowed before use.
        assertEquals(0.0, map(answer(cb -> TaskClient.getInstance().updateTaskStatus(token, "101", "1001", "Confirmed", cb))).get("success"));
        answer(cb -> TaskClient.getInstance().updateTaskComments(token, "101", "1001", "Two coats done", cb));
        Map<?, ?> task = map(answer(cb -> TaskClient.getInstance().loadTaskByTaskID(token, "101", "1001", cb)));
        assertEquals("Confirmed", task.get("status"));
        assertEquals("Two coats done", task.get("vendor_comments"));

        VMMTimeSegment segment = new VMMTimeSegment();
        segment.project_id = 101L;
        segment.project_task_id = 1001L;
        segment.started_datetime = "2026-01-05T08:00:00Z";
        segment.completed_datetime = "2026-01-05T09:30:00Z";
        segment.started_location = segment.completed_location = "1200 Maple Ave Apt 4B";
        String id = completion(cb -> TimeSegmentClient.getInstance().addTimeSegment(token, "101", "1001", segment, cb));
        Map<?, ?> stored = map(list(answer(cb -> TimeSegmentClient.getInstance().loadTimeSegmentsByTaskID(token, "101", "1001", cb))).get(0));
        // The completion callback returns the id as text, so it is parsed to match the stored
        // Double.
        assertEquals(Double.parseDouble(id), stored.get("id"));
        assertEquals("2026-01-05T09:30:00Z", stored.get("completed_datetime"));
        // Task 1009 gives the failure code instead of an id; the same segment object is reused.
        assertEquals("failure: " + TimeSegmentClient.TASK_UNINVITED_ERROR_CODE,
                completion(cb -> TimeSegmentClient.getInstance().addTimeSegment(token, "101", "1009", segment, cb)));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        answer(cb -> MediaClient.getInstance().uploadMediaForTask(token, "101", "1001", photo.getPath(), "image", cb));
        List<?> media = list(answer(cb -> MediaClient.getInstance().loadMediaForTask(token, "101", "1001", cb)));
        // The count grows from one to two, and the new item is taken as the second entry.
        assertEquals(2, media.size());
        // The id is narrowed to long before it becomes text, so a Double such as 7.0 turns into
        // "7" rather than "7.0".
        String newId = String.valueOf(((Double) map(media.get(1)).get("id")).longValue());
        answer(cb -> MediaClient.getInstance().deleteMediaForTask(token, "101", "1001", newId, cb));
        assertEquals(1, list(answer(cb -> MediaClient.getInstance().loadMediaForTask(token, "101", "1001", cb))).size());

        answer(cb -> APNClient.getInstance().setNotificationSetting(token, "0", cb));
        assertEquals(0.0, map(map(answer(cb -> UserClient.getInstance().getUserProfileByToken(token, cb))).get("user")).get("push_notification_flag"));

        ArrayList<Object> upload = new ArrayList<>();
        upload.add(new LinkedHashMap<>());
        Map<?, ?> sync = map(answer(cb -> SyncClient.getInstance().syncWithToken(token, upload, "", cb)));
        // One empty map is uploaded and the server reports one item received; success is 0.0 here,
        // as it was for the status update.
        assertEquals(1.0, sync.get("received"));
        assertEquals(0.0, sync.get("success"));
    }
}
