/*
 * Static helpers shared by the app: converting between Date objects and database-style date
 * strings, reading device details, encoding and resizing bitmaps, asking for storage permission,
 * reading files and HTTP bodies, converting dips to pixels, labelling day spans, and rules about
 * costs, quarters, mileage submission and car logos. The class keeps no state of its own.
 * generateProfilPhotoURL reads the current user from AppData and the server from DataManager.
 * Several methods build on each other: canSubmitMileage uses mysqlDateStringToDate and
 * dateDiffInDays, and setMargins and setPadding turn their dip arguments into pixels through
 * convertDipToPixels.
 */
package eu.torralor.fiemobility.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.Cost;
import eu.torralor.fiemobility.data.dao.Mileage;
import eu.torralor.fiemobility.retrofit.DataManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class AppUtil {

    public static String DRIVER_LICENSE_STATUS_INVALID = "INVALID";
    public static String DRIVER_LICENSE_STATUS_PENDING = "PENDING";
    public static String DRIVER_LICENSE_STATUS_VALID = "VALID";
    /**
     * Parses text such as "2024-03-05 14:30:00" in the device's default time zone. Any parse
     * failure is swallowed, including a null argument, whose exception the catch-all also takes,
     * so callers must check for a null result.
     */
    public static Date mysqlDatetimeStringToDate(String datetimeString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(datetimeString);
        } catch (Exception e) {

        }
        return parsedDate;
    }

    /**
     * Avoids repeating the maker: if the model string already begins with the manufacturer string,
     * the model alone is returned. Otherwise the two are joined with a space. The check is
     * case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Date-only counterpart of mysqlDatetimeStringToDate: the result is midnight local time, and
     * it is null when parsing fails. canSubmitMileage depends on that null to skip unreadable
     * readings.
     */
    public static Date mysqlDateStringToDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(dateString);
        } catch (Exception e) {

        }
        return parsedDate;
    }

    /**
     * Same fields as dateToMysqlDatetimeString but with no separators, so 5 March 2024 14:30:00
     * becomes "20240305143000". Each format method builds its own SimpleDateFormat, so no
     * formatter instance is shared between calls.
     */
    public static String dateToMysqlDatetimeStringPlain(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(date);
    }

    public static String dateToMysqlDatetimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }

    public static String dateToMysqlDateString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    public static String formatDate(Date date, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        return formatter.format(date);
    }

    /**
     * The bitmap is encoded as PNG, which is lossless, so the quality value of 100 has no effect
     * on it. Base64.DEFAULT wraps the output into lines, and those line breaks stay in the
     * returned string.
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray,
                Base64.DEFAULT);
    }

    /**
     * Request code passed to both requestPermissions calls in checkPermission, so the activity's
     * permission-result callback can tell this request apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    /**
     * Returns true only when reading external storage is already allowed. Below API 23 (M) there
     * are no runtime permissions, so it is always true there. Otherwise it starts a request and
     * returns false at once. The user's answer arrives later in the activity's result callback, so
     * callers must retry from there. The context must be an Activity because of the casts.
     */
    public static boolean checkPermission(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the platform says a rationale should be shown, the request is sent only
                // after the user taps the positive button. Cancelling the dialog sends no request.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The key has the form PROFILEIMG|<user id>|PROFILE and is Base64-encoded into the download
     * path. AppData's currentUser must be set before this is called.
     */
    public static String generateProfilPhotoURL() {
        String fileBase64key = "PROFILEIMG|" + AppData.getInstance().currentUser.id + "|" + "PROFILE";
        String url = DataManager.server + "/download/" + Base64.encodeToString(fileBase64key.getBytes(), Base64.DEFAULT);
        // Base64.DEFAULT adds line breaks, including a trailing one, which would break the URL, so
        // every newline is stripped here.
        return url.replace("\n", "");
    }

    /**
     * Reads with the platform default charset. A '\n' is appended after every line, the last one
     * included, so a non-empty result always ends with a newline even if the file did not.
     */
    public static String readFileAsString(String fileName) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));

        String line;
        StringBuffer result =
                new StringBuffer();
        while ((line = reader.readLine()) != null) {
            result.append(line);
            result.append('\n');
        }
        reader.close();
        return result.toString();
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept unless the caller passes
     * matching sizes. For example, 200x100 to 100x100 gives scales of 0.5 and 1.0. The source
     * bitmap is recycled, so the caller must not use bm afterwards.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    public static ArrayList<String> stringArrayToArrayList(String[] array) {
        ArrayList<String> list = new ArrayList<String>();

        for (String s : array) {
            list.add(s);
        }
        return list;
    }

    /**
     * The separator goes only between elements, so ["a","b","c"] with "," gives "a,b,c". An empty
     * list gives "".
     */
    public static String stringArrayListToString(ArrayList<String> list, String separator) {
        StringBuffer strBuffer = new StringBuffer();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                strBuffer.append(separator);
            }
            strBuffer.append(list.get(i));
        }
        return strBuffer.toString();
    }


    /**
     * Reads the body as text with the default charset. readLine drops the line terminators and
     * nothing is added back, so multi-line bodies come back joined into one line. On an
     * IOException the text read so far is returned. The body is closed in every case.
     */
    public static String responseToString(Response<ResponseBody> response) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            response.body().close();
        }
        return sb.toString();
    }


    /**
     * Rounds rather than truncates: 36 hours is 1.5 days, which rounds to 2. The result is
     * negative when dateEnd is before dateStart, and it does not adjust for daylight-saving shifts
     * beyond what rounding absorbs.
     */
    public static Integer dateDiffInDays(Date dateStart, Date dateEnd) {
        Long diffInMillisec = dateEnd.getTime() - dateStart.getTime();
        Long dayCount = Math.round(diffInMillisec / (1000.0 * 60 * 60 * 24));
        return dayCount.intValue();
    }

    /**
     * Scales by the screen's horizontal physical dpi over the baseline of 160. For example, with
     * xdpi 320, 10 dips become 20 px.
     */
    public static int convertDipToPixels(Context context, float dips) {
        return Math.round(dips * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Arguments are in dips and are converted to pixels. Views whose layout params have no margins
     * are left unchanged. requestLayout is needed so the new margins take effect.
     */
    public static void setMargins(Context context, View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            p.setMargins(convertDipToPixels(context, l), convertDipToPixels(context, t), convertDipToPixels(context, r), convertDipToPixels(context, b));
            v.requestLayout();
        }
    }

    /**
     * Arguments are in dips and are converted to pixels, just as in setMargins.
     */
    public static void setPadding(Context context, View v, int l, int t, int r, int b) {
        v.setPadding(convertDipToPixels(context, l), convertDipToPixels(context, t), convertDipToPixels(context, r), convertDipToPixels(context, b));
        v.requestLayout();
    }

    /**
     * Calendar rolls over month and year boundaries, so 30 January plus 3 days gives 2 February.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); // minus number would decrement the days
        return cal.getTime();
    }

    /**
     * Calendar clamps the day of month when the target month is shorter, so 31 January plus one
     * month gives the last day of February.
     */
    public static Date addMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months); // minus number would decrement the months
        return cal.getTime();
    }

    /**
     * The sign is dropped, so -45 and 45 give the same label. Below 30 the label is in days ("1
     * day" is singular). From 30 to 59 it is rounded weeks: 45/7 = 6.43 gives "6 weeks". From 60
     * up it is rounded 30-day months: 75/30 = 2.5 gives "3 months". A null daysDiff fails when it
     * is unboxed.
     */
    public static String labelizeDateDiff(Integer daysDiff, Context context) {
        String label = "0 " + context.getResources().getString(R.string.days);

        Integer diffAbs = Math.abs(daysDiff);
        if (diffAbs < 30) {
            if (diffAbs.equals(1)) {
                label = "1 " + context.getResources().getString(R.string.day);
            } else {
                label = diffAbs + " " + context.getResources().getString(R.string.days);
            }
        } else if (diffAbs < 60) {
            Double weeks = (double) diffAbs / 7;
            label = Math.round(weeks) + " " + context.getResources().getString(R.string.weeks);
        } else if (diffAbs >= 60) {
            Double months = (double) diffAbs / 30;
            label = Math.round(months) + " " + context.getResources().getString(R.string.months);
        }
        return label;
    }

    /**
     * Uses the default locale's number format with the grouping separator forced to '.'.
     */
    public static String formatNumber(Double numberToFormat, Integer decimalnumber, Boolean useGrouping) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols decimalFormatSymbols = formatter.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(decimalFormatSymbols);

        return formatter.format(numberToFormat);
    }

    /**
     * Collects the distinct non-null expense codes and sorts them in natural string order. An
     * empty list gives an empty result.
     */
    public static ArrayList<String> getAvailableExpenseCodesFromList(ArrayList<Cost> costList) {
        ArrayList<String> resultList = new ArrayList<String>();

        for (Cost cost : costList) {
            if (cost.expenseCode != null) {
                if (!resultList.contains(cost.expenseCode)) {
                    resultList.add(cost.expenseCode);
                }
            }
        }
        Collections.sort(resultList);
        return resultList;
    }

    /**
     * Months are 1-based. For example, 5 gives quarter 2 and 12 gives quarter 4. Null or any value
     * outside 1 to 12 returns null.
     */
    public static Integer getQuarterByMonth(Integer month) {
        if (month != null && month>=1 && month<=12) {
            if (month < 4) {
                return 1;
            } else if (month > 3 && month < 7) {
                return 2;
            } else if (month > 6 && month < 10) {
                return 3;
            } else {
                return 4;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns "" when a reading may be submitted, "status" when the contract is not running
     * (compared case-insensitively), and "time" when a reading from DRIVER_APP or
     * MILEAGE_REPORTING is dated 7 or fewer days ago. An empty list allows submission straight
     * away.
     */
    public static String canSubmitMileage(Car car, ArrayList<Mileage> mileageList ) {
        String contractStatus = car.getValue("Contract_Status");
        String msgCode = "";
        if (contractStatus.toLowerCase().equals("running")) {

            if (mileageList.size() == 0) {
                return msgCode;
            }

            // if there is a Mileage reading submitted within the last 7 day by the driver then prevent submission again
            Date today = new Date();
            Integer diff = 365; //If submission exists, this will be smaller, so start with a big number
            for (Mileage m : mileageList) {
                // A reading whose date cannot be read is left out.
                Date informationDate = AppUtil.mysqlDateStringToDate(m.informationDate);
                // Readings from any other source, or with no source, are ignored. If none qualify,
                // diff stays at 365 and submission is allowed.
                if (informationDate != null && m.source != null && (m.source.equals("DRIVER_APP") || m.source.equals("MILEAGE_REPORTING"))) {
                    Integer nextdiff = AppUtil.dateDiffInDays(informationDate, today);
                    if (nextdiff<diff) {
                        diff = nextdiff;
                    }

                }
            }

            // For example, a reading from 3 days ago gives diff 3, so the result is "time". One
            // from 8 days ago gives "". A reading dated in the future makes diff negative, which
            // also gives "time".
            if (diff > 7) {
                msgCode = "";
            } else {
                msgCode = "time";
            }

        } else {
            msgCode = "status";
        }
        return msgCode;
    }

    /**
     * A null or malformed string gives false, and so does a value outside the int range:
     * "3000000000" fails here but passes isLong. parseInt does not accept surrounding spaces.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the integer checks, parseDouble trims surrounding whitespace first, so " 1.5 " counts
     * as valid. A null argument throws NullPointerException, which the catch-all turns into false.
     */
    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s);
        } catch(Exception e) {
            return false;
        }
        return true;
    }



    /**
     * The output file is opened before connecting. Returns false on any failure, an error status
     * included, after printing it and deleting the empty or partial file.
     */
    public static boolean downloadFile(String url, File outputFile) {
        // try-with-resources closes the output stream on every path, including before the file is
        // deleted in the catch block.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at the end of the stream, which ends the loop. Each pass writes only
            // the len bytes actually read from the 1024-byte buffer.
            while ((len = in.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            in.close();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            outputFile.delete();
            return false;
        }
    }

    /**
     * Matches the lowercased, trimmed make by substring, and the first branch that matches wins,
     * so the order of the checks matters. For example, "alfa romeo" reaches the alfaromeo logo
     * through "alfa". "vw" must match exactly, while every other check is a substring test. A null
     * or unmatched make falls through to the generic vehicle image.
     */
    public static Bitmap getMakeImage(String carMake, Context context) {
        if (carMake != null) {
            carMake = carMake.toLowerCase().trim();

            if (carMake.contains("bmw")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.bmw);
            } else if (carMake.contains("abarth")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.abarth);
            } else if (carMake.contains("audi")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.audi);
            } else if (carMake.contains("citroen") || carMake.contains("citroën")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.citroen);
            } else if (carMake.contains("dacia")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.dacia);
            } else if (carMake.contains("daimler")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.daimler);
            } else if (carMake.contains("fiat")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.fiat);
            } else if (carMake.contains("ford")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ford);
            } else if (carMake.contains("honda")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.honda);
            } else if (carMake.contains("hyundai")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.hyundai);
            } else if (carMake.contains("iveco")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.iveco);
            } else if (carMake.contains("jaguar")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.jaguar);
            } else if (carMake.contains("kia")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.kia);
            } else if (carMake.contains("lexus")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.lexus);
            } else if (carMake.contains("mazda")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.mazda);
            } else if (carMake.contains("mercedes") || carMake.contains("benz")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.mercedes);
            } else if (carMake.contains("mini")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.mini);
            } else if (carMake.contains("nissan")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.nissan);
            } else if (carMake.contains("opel")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.opel);
            } else if (carMake.contains("peugeot")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.peugeot);
            } else if (carMake.contains("renault")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.renault);
            } else if (carMake.contains("seat")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.seat);
            } else if (carMake.contains("skoda")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.skoda);
            } else if (carMake.contains("smart")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.smart);
            } else if (carMake.contains("subaru")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.subaru);
            } else if (carMake.contains("suzuki")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.suzuki);
            } else if (carMake.contains("toyota")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.toyota);
            } else if (carMake.contains("vauxhall")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.vauxhall);
            } else if (carMake.contains("volkswagen") || carMake.equals("vw")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.volkswagen);
            } else if (carMake.contains("volvo")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.volvo);
            } else if (carMake.contains("ferrari")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ferrari);
            } else if (carMake.contains("maserati")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.maserati);
            } else if (carMake.contains("porsche")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.porsche);
            } else if (carMake.contains("alfaromeo") || carMake.contains("alfa")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.alfaromeo);
            } else if (carMake.contains("land rover") || carMake.contains("landrover")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.landrover);
            } else if (carMake.contains("lancia")) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.lancia);
            }

        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.vehicle_dummy);
    }

}
