/*
 * Static helpers shared across the app: status, source and error-message constants, date handling
 * around the "yyyy-MM-dd'T'HH:mm:ss'Z'" pattern with both SimpleDateFormat and Joda-Time, project
 * date summaries, image loading, and file housekeeping. The project date methods read task lists
 * from Global's taskMap and turn task strings into Dates through DateFromString. Images flow
 * through decodeFile, which reads the bounds, picks a sample size, decodes, and then hands off to
 * getRotatedBitmap, exifToDegrees and rotateImage. writeData, deleteFileForFileName and
 * applicationDocumentsDirectory all resolve names against the app's files directory.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.global.Global;
import com.quanenix.vmm.models.VMMTask;
import com.quanenix.vmm.models.VMMTimeSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utilities {

    public final static String BROADCAST_EXTRA_CALENDARAUTHSTATUS = "calendar_auth_status";

    public final static String TASK_STATUS_PENDING = "Pending";
    public final static String TASK_STATUS_SCHEDULED = "Scheduled";
    public final static String TASK_STATUS_CONFIRMED = "Confirmed";
    public final static String TASK_STATUS_DECLINED = "Declined";
    public final static String TASK_STATUS_STARTED = "Started";
    public final static String TASK_STATUS_COMPLETED = "Completed";
    /**
     * Tasks with this status or Pending are skipped by both projectAssignedDate and
     * projectDueDate.
     */
    public final static String TASK_STATUS_CHOOSEONE = "Choose One";

    public final static String SOURCE_TYPE_LOCAL = "local";
    public final static String SOURCE_TYPE_SERVER = "server";

    public final static String ERROR_MESSAGE_INTERNETCONNECTIONFAILURE = "You are currently offline.\nYou must be connected to wifi or your cellular network to perform actions.";
    public final static String ERROR_MESSAGE_TASKDETAILSPAGE_INTERNETCONNECTIONFAILURE = "You are currently working offline.\nTime can still be tracked for this task but you must be online to perform other actions.";
    public final static String ERROR_MESSAGE_SERVERERROR = "Server Error\nContact customer support for more information.";

    // media type
    public final static String MEDIA_TYPE_IMAGE = "image";
    public final static String MEDIA_TYPE_VIDEO = "video";

    public final static int MAX_IMAGE_SIZE = 1024;
    /**
     * decodeFile compares both bounds, but its scale formula divides only IMAGE_MAX_WIDTH by the
     * longer side.
     */
    public final static int IMAGE_MAX_WIDTH = 1024;
    public final static int IMAGE_MAX_HEIGHT = 1024;

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
     * density 2.625 gives 7.875 + 0.5 = 8.375, so 8 px.
     */
    public static int dptopx(Context c, int num) {
        return (int)(num * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the earliest created_at among tasks whose status is set and is neither Pending nor
     * Choose One, starting from the current time. If no task qualifies or parses, the current time
     * is returned.
     */
    public static Date projectAssignedDate(Integer project_id) {
        // get returns null for a project with no entry, which the check below treats like an empty
        // list.
        ArrayList<VMMTask> taskList = Global.getInstance().taskMap.get(project_id);

        Calendar c = Calendar.getInstance(Locale.getDefault());
        Date assignedDate = c.getTime();       // today date

        if (taskList != null && taskList.size() > 0) {
            for (VMMTask task : taskList) {
                if (!isEmpty(task.status) && !TASK_STATUS_PENDING.equalsIgnoreCase(task.status) && !TASK_STATUS_CHOOSEONE.equalsIgnoreCase(task.status)) {
                    Date tempDate = Utilities.DateFromString(task.created_at);
                    if (tempDate != null) {
                        // Only an earlier date replaces the running value, so a created_at later
                        // than now never moves the result.
                        if (assignedDate.after(tempDate)) {
                            assignedDate = tempDate;
                        }
                    }
                }
            }
        }

        return assignedDate;
    }

    /**
     * Takes the first parsable end_date of any task, whatever its status, as the baseline. It then
     * raises that to the latest end_date among tasks not marked Pending, "<null>" or Choose One.
     * With no parsable end_date the baseline is now, which the second loop can only push later.
     */
    public static Date projectDueDate(Integer project_id) {
        ArrayList<VMMTask> taskList = Global.getInstance().taskMap.get(project_id);

        Calendar c = Calendar.getInstance(Locale.getDefault());
        Date dueDate = c.getTime();

        if (taskList == null || taskList.size() == 0) return dueDate;

        // get default due date that's the first one
        for (VMMTask task : taskList) {
            if (isEmpty(task.end_date)) continue;

            Date tempDate = DateFromString(task.end_date);
            if (tempDate != null) {
                dueDate = tempDate;
                break;
            }
        }

        // get due date is endDate is after default dueDate.
        for (VMMTask task : taskList) {
            // A task whose status is Java null passes this test, because equalsIgnoreCase(null) is
            // false, so its end_date is still considered.
            if (TASK_STATUS_PENDING.equalsIgnoreCase(task.status) || "<null>".equalsIgnoreCase(task.status) || TASK_STATUS_CHOOSEONE.equalsIgnoreCase(task.status)) continue;

            // No isEmpty check is needed here, because DateFromString already returns null for
            // empty or "<null>" strings.
            Date tempDate = DateFromString(task.end_date);
            if (tempDate != null) {
                if (dueDate.before(tempDate)) {
                    dueDate = tempDate;
                }
            }
        }

        return dueDate;
    }

    /**
     * Maps null and the literal text "null" in any case to "", so values coming from JSON can be
     * shown directly.
     */
    public static String getActualString(String str) {
        if (str == null || "null".equalsIgnoreCase(str)) {
            str = "";
        }
        return str;
    }

    /**
     * Same rule for map values of any type: a null object, or one whose toString() is "null",
     * becomes "".
     */
    public static String getActualStringFromMap(Object obj) {
        String str = "";
        if (obj != null) {
            str = obj.toString();
        }
        if (str == null || "null".equalsIgnoreCase(str)) {
            str = "";
        }
        return str;
    }

    public static Boolean isEmpty(String str) {
        // True for null, "", or "<null>" in any case; text made only of spaces counts as
        // non-empty.
        return str == null || str.isEmpty() || "".equalsIgnoreCase(str) || "<null>".equalsIgnoreCase(str);
    }

    public static String getImageUrlFromAWSURL(String url) {
        return url;
    }

    /**
     * Adds up the whole minutes of each segment, truncating each one separately, so two 90-second
     * segments count as 1 + 1 = 2. For example, 135 minutes gives "2 Hours 15 minutes", 5 gives "5
     * minutes", and 0 or 1 gives "... minute".
     */
    public static String calculateTotalTimeForTask(ArrayList<VMMTimeSegment> timesegmentList) {
        int totalTime = 0;
        for (VMMTimeSegment timeSegment : timesegmentList) {
            String startedDateTime = timeSegment.started_datetime;
            String endDateTime = timeSegment.completed_datetime;

            // An empty completed_datetime is measured up to now, so a running segment counts up to
            // the current time. A null timestamp throws, because calculateTimeDifference calls
            // isEmpty() on it directly.
            int timeDiff = Utilities.calculateTimeDifference(startedDateTime, endDateTime, 2);
            totalTime += timeDiff;
        }

        int temphours = (totalTime / 60);
        int tempmins = (totalTime %60);

        String timeStr = "";
        if (temphours > 0) {
            timeStr = temphours + " Hours " + tempmins + " minutes";
        }else if (tempmins > 1) {
            timeStr = tempmins + " minutes";
        }else {
            timeStr = tempmins + " minute";
        }

        return timeStr;
    }

    public static String getCurrentDateTime() {
        // Formatted in the device's default time zone even though it ends in a literal Z; the
        // ServerTimestamp variant below sets UTC instead.
        String DATE_FORMAT_NOW = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
        String strDateTime = sdf.format(cal.getTime());
        return strDateTime;
    }

    public static String getCurrentDateTime(String strFormat) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.US);
        String strDateTime = sdf.format(cal.getTime());
        return strDateTime;
    }

    public static String getCurrentDateTimeInServerTimestampFormat()
    {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Setting UTC makes the trailing literal Z match the clock values actually written.
        simpleDataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDataFormat.format(new Date()); // current date time
    }

    public static Date DateFromString(String strDate)
    {
        if (isEmpty(strDate)) return null;

        // The Z is only a quoted literal and no zone is set, so the text is read as device-local
        // time. A parse failure is printed and turns into a null return.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        Date date = null;
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static Date DateFromString(String strDate, String strDateFormat)
    {
        if (isEmpty(strDate)) return null;

        // An empty pattern falls back to the server timestamp pattern, so callers may pass null to
        // mean that format.
        if (isEmpty(strDateFormat)) strDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.US);
        Date date = null;
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String FormatDate(Date originalDate, String strFormat) {
        // A null date becomes "" so it can go straight into a text field; otherwise the date is
        // formatted in the device's default zone.
        if (originalDate == null) return "";

        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat, Locale.US);
        String strDate = dateFormat.format(originalDate);

        return strDate;
    }

    /**
     * Both strings are parsed by a Joda formatter in the default zone, and an empty one stands for
     * now. A malformed string makes parseDateTime throw, and nothing here catches it. Integer
     * division truncates toward zero, and the result is negative when the end comes before the
     * start.
     */
    public static int calculateTimeDifference(String startedDateTime, String endDateTime, int unitType) {
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DateTime dt1 = DateTime.now();
        DateTime dt2 = DateTime.now();
        if (!startedDateTime.isEmpty()) dt1 = format.parseDateTime(startedDateTime);
        if (!endDateTime.isEmpty()) dt2 = format.parseDateTime(endDateTime);

        long timeGap = dt2.getMillis() - dt1.getMillis();

        int returnVal = 0;
        switch (unitType) {
            case 0:    // in days
                // The first division gives whole hours and the second whole days: 50 hours of gap
                // is 50 / 24 = 2 days.
                returnVal = (int)((timeGap / (1000*60*60)) / 24);
                break;
            case 1:    // in hours
                // 90 minutes is 5,400,000 ms / 60,000 = 90, and 90 / 60 = 1 hour.
                returnVal = (int)((timeGap / (1000*60)) / 60);
                break;
            case 2:    // in minutes
                returnVal = (int)(timeGap / (1000*60));
                break;
            case 3:    // in seconds
                returnVal = (int)(timeGap / (1000));
                break;
            // Any unitType other than 0 to 3 falls back to days.
            default:
                returnVal = (int)((timeGap / (1000*60*60)) / 24);
                break;
        }

        return returnVal;
    }

    /**
     * Builds one DateTime from the calendar date of strDate and the clock time of strTime by
     * printing each part and parsing the joined text. Printing and parsing both use the default
     * zone, so the wall-clock fields survive the round trip. Unlike DateTimeFromString, malformed
     * input throws here.
     */
    public static DateTime combineDatetime(String strDate, String strTime) {
        if (isEmpty(strDate) || isEmpty(strTime)) return null;

        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DateTime startDate = format.parseDateTime(strDate);
        DateTime startTime = format.parseDateTime(strTime);

        format = DateTimeFormat.forPattern("yyyy-MM-dd");
        String strDatePart = startDate.toString(format);
        format = DateTimeFormat.forPattern("HH:mm:ss");
        String strTimePart = startTime.toString(format);

        format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DateTime dateTime = format.parseDateTime(strDatePart + "T" + strTimePart + "Z");

        return dateTime;
    }

    public static DateTime DateTimeFromString(String strDateTime) {
        if (isEmpty(strDateTime)) return null;

        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        DateTime dateTime = null;
        try {
            dateTime = format.parseDateTime(strDateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    public static String getMimeType(String fileUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        // Returns null when MimeTypeMap has no mapping for the extension, or when no extension can
        // be taken from the URL.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }

    public static String applicationDocumentsDirectory()
    {
        // The app's own files folder (/data/data/com.quanenix.vmm/files/ on a device), whatever
        // the working directory.
        return GlobalState.getContext().getFilesDir() + "/";
    }

    /**
     * Replaces any file of that name with a JPEG at the given quality, as used by Bitmap.compress
     * on a 0 to 100 scale. It returns the full path to the file.
     */
    public static String writeData(Bitmap bitmap, String toFileName, int quality)
    {
        File file = new File(applicationDocumentsDirectory(), toFileName);
        if (file.exists())
            file.delete();

        OutputStream ostream = null;
        try {
            ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
            ostream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure only the directory path, ending in "/", is returned, which lets callers
            // tell it apart from a file path.
            toFileName = "";
        }

        return applicationDocumentsDirectory() + toFileName;
    }

    /*----- Decodes image from file, scaled down so that it
            fits within IMAGE_MAX_WIDTH x IMAGE_MAX_HEIGHT,
            and rotated according to its EXIF orientation ----*/
    public static Bitmap decodeFile(String filepath) {
        Bitmap sourceBitmap = null;
        Bitmap rotatedBitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check
            // dimensions
            final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so a
            // large photo costs no memory at this step.
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, boundsOptions);

            // Calculate inSampleSize
            // we need to scale an image down by a power of 2:
            int scale = 1;
            // Images within 1024 px on both sides keep scale 1 and are decoded at full size.
            if (boundsOptions.outHeight > IMAGE_MAX_HEIGHT || boundsOptions.outWidth > IMAGE_MAX_WIDTH) {
                // inSampleSize is 2 raised to the log2 of (long side / 1024), rounded up. For
                // 4000 px: 1024/4000 = 0.256, the log ratio is 1.97, which rounds up to 2, so the
                // scale is 4 and the result is 1000 px; 2500 px also gives scale 4 and 625 px.
                scale = (int)Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_WIDTH / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
            }

            // Decode bitmap with inSampleSize set
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = scale;

            sourceBitmap = BitmapFactory.decodeFile(filepath, decodeOptions);
            rotatedBitmap = getRotatedBitmap(filepath, sourceBitmap);

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        // Null when any step failed. Catching Throwable includes OutOfMemoryError, and also the
        // error when BitmapFactory returns null and rotateImage then reads its width.
        return rotatedBitmap;
    }

    /**
     * Even at 0 degrees, the bitmap goes through rotateImage. If the EXIF data cannot be read, the
     * result is null even though sourceBitmap decoded.
     */
    public static Bitmap getRotatedBitmap(String photoPath, Bitmap sourceBitmap) {
        Bitmap rotatedBitmap = null;
        try {
            ExifInterface ei = new ExifInterface(photoPath);

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            rotatedBitmap = rotateImage(sourceBitmap, exifToDegrees(orientation));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotatedBitmap;
    }

    /**
     * Only the three pure rotations map to an angle; undefined, normal, flipped and transposed
     * orientations all give 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }    

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // The final true turns on bilinear filtering; a 90 or 270 degree turn swaps the output's
        // width and height.
        Bitmap retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return retVal;
    }

    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique number between prefix and suffix, so calls within the
        // same second still get distinct names. It throws IOException when the public Pictures
        // directory cannot receive the file.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * The name is joined directly after the documents path, so it must be relative; true means the
     * file was present when checked.
     */
    public static boolean deleteFileForFileName(String strFileNameToDelete) {
        boolean bDeleted = false;
        File file = new File(applicationDocumentsDirectory() + strFileNameToDelete);
        if (file.exists()) {
            file.delete();
            bDeleted = true;
        }
        return bDeleted;
    }

    /**
     * Takes a full path rather than a name under the documents directory; true means the file was
     * present when checked.
     */
    public static boolean deleteFileForFilePath(String strFilePath) {
        boolean bDeleted = false;
        File file = new File(strFilePath);
        if (file.exists()) {
            file.delete();
            bDeleted = true;
        }
        return bDeleted;
    }

    /**
     * Deletes only the direct children and keeps the folder itself. A subfolder that still holds
     * files is left in place, because File.delete refuses non-empty directories. A path that is
     * not a directory does nothing.
     */
    public static void deleteFolderAtPath(String folderPath) {
        File dir = new File(folderPath);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (String strChild : children)
            {
                File temp = new File(dir, strChild);
                temp.delete();
            }
        }
    }

    /**
     * Same rounding as dptopx but accepts fractional dp: 1.5 dp at density 2 gives 3.0 + 0.5 =
     * 3.5, so 3 px.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
