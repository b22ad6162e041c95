/*
 * Shows a locally stored HTML lead form in a WebView, collects what the user typed into it, and
 * either sends it to the server or saves it in a per-form SQLite table when offline. On creation
 * the same HTML file is parsed with Jsoup to get the field ids, which become the column list in
 * DataManager.formDataId (headed by "id", "agentId", "form_id") and the table schema. When the
 * page calls appInterface.postMessage, each field is read back through evaluateJavascript into
 * valueArrays, and submission waits until one value per field has arrived. Submission pairs the
 * values with the ids by position, so both walks must go over allElements in the same order.
 */
package leadForm;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.UILApplication;
import com.google.android.gms.common.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.CompletionCallback;
import util.DatabaseHelper;

/**
 * Stores itself in a static field on creation. Back only sends the task to the background, so the
 * form stays open until the exit dialog moves on to the PIN lock screen.
 */
public class ClientLeadForms extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    private TextView toolBarTitle;
    /**
     * Set in onCreate to this activity; null until the first onCreate.
     */
    private static Context appContext;
    /**
     * Every element of the parsed form file, in document order; both the id walk and the value
     * walk use it, which keeps ids and values in the same positions.
     */
    Elements allElements ;
    Connectivity connectivity;
    SQLiteDatabase db;
    /**
     * Field values in the order their JavaScript results come back; submitClientForm reads the
     * i-th entry as the value for the i-th field id.
     */
    ArrayList<String> valueArrays = new ArrayList<>();
    /**
     * Field ids with the "clientlead-" prefix removed; once non-empty, this same list becomes
     * DataManager.formDataId.
     */
    ArrayList<String> formElementsId ;
    /**
     * JSON-style map for online submission: keys and string values carry their own double quotes;
     * the same keys are overwritten on each submit.
     */
    Map<String, Object> formDataMap = new HashMap<>();
    /**
     * List that wraps formDataMap for DataManager.submitLeadForm; cleared after every submit so it
     * never holds more than one entry.
     */
    ArrayList<Map<String, Object>> formData = new ArrayList<>();
    ArrayList<String> formDataVal;
    public static ClientLeadForms clientLeadForms;
    SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Returns the most recently created instance, or null before any onCreate.
     */
    public static ClientLeadForms getInstance(){
        return clientLeadForms;
    }

    public static Context getContext(){
        return appContext;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_client_lead_forms);

        // Zero resource ids turn off the enter animation.
        overridePendingTransition(0,0);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new MyAppWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        connectivity = new Connectivity(ClientLeadForms.this);
        // Lead-form mode is kept both in DataManager and in the "userPrefs" preferences.
        DataManager.leadFormMode = true;
        clientLeadForms = this;
        prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean("leadFormMode", DataManager.leadFormMode);
        editor.apply();
        loadWebView();
        appContext = ClientLeadForms.this;
        // Page scripts reach WebAppInterface under the name "appInterface"; its postMessage starts
        // the submit flow.
        webView.addJavascriptInterface(new WebAppInterface(this), "appInterface");
        formDataVal = new ArrayList<>();

        getSupportActionBar().hide();
        toolBarTitle = findViewById(R.id.toolbarTitle);
        toolBarTitle.setText(DataManager.formName);
        Button exitButton = findViewById(R.id.exitButton);

        // The online file is parsed even when offline_form is the page shown, so the field ids
        // come from index_<formId>.html in either case.
        try {
            String htmlURL = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/com.lorrotia.erezmobile/hardFiles/index_"+DataManager.formId+".html";
            File htmlFile = new File(htmlURL);
            FileInputStream fis = new FileInputStream(htmlFile);
            // The base URI only resolves relative links in the parsed document; element ids are
            // unaffected.
            Document doc = Jsoup.parse(fis, "UTF-8", "http://testcpsite.com/");
            // On an IOException allElements stays null; getAllElementIds then fails inside its own
            // try and reports false.
            allElements = doc.getAllElements();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is ignored; the call's effects are the column list and the lead form table.
        getAllElementIds(new CompletionCallback() {
            @Override
            public void onSuccess(Boolean value) {
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true for openPinLock makes the Exit button open PinLockActivity instead
                // of just closing the dialog.
                showAlertDialog("\u2022  AGENTS ONLY  \u2022 ",
                        "Are you sure you wish to stop collecting lead form data?",
                        ClientLeadForms.this, "Exit", "Cancel", true, false);
            }
        });


    }

    /**
     * Picks the full page when online and the offline copy otherwise; both live under the app's
     * hardFiles folder and are named by DataManager.formId.
     */
    public void loadWebView(){
       String indexHtmURL = "file://"+
               Environment.getExternalStorageDirectory().getAbsolutePath() +
               "/Android/data/com.lorrotia.erezmobile/hardFiles/index_" + DataManager.formId + ".html";
       String offlineHtmURL = "file://"+
               Environment.getExternalStorageDirectory().getAbsolutePath() +
               "/Android/data/com.lorrotia.erezmobile/hardFiles/offline_form_" + DataManager.formId + ".html";

        if(connectivity.amOnline()){
            webView.loadUrl(indexHtmURL);
        }else{
            webView.loadUrl(offlineHtmURL);
        }
    }

    /**
     * Builds the column list from the parsed form and creates the matching table. Only elements
     * with the class form-control or inline-checkbox and a non-empty id are kept. Reports false if
     * anything throws, including a null allElements.
     */
    public void getAllElementIds(CompletionCallback completionCallback){

        try {

            formElementsId = new ArrayList<>();
            int counter = 0;
            for(Element element : allElements){
                counter++;
                if(element.hasClass("form-control")){
                    if(element.id() != null && element.id().length() !=0) {
                        // For example, id "clientlead-first_name" is stored as "first_name".
                        formElementsId.add(element.id().replace("clientlead-",""));
                    }
                }else if(element.hasClass("inline-checkbox")){
                    if(element.id() != null && element.id().length() !=0) {
                        formElementsId.add(element.id().replace("clientlead-",""));
                    }
                }
            }
            // With no matching fields, DataManager.formDataId is left as it was.
            if(formElementsId.size() != 0) {
                DataManager.formDataId = formElementsId;
                // The three fixed columns go first, so field columns start at index 3; for 12
                // fields the list has 15 entries.
                DataManager.formDataId.add(0, "id");
                DataManager.formDataId.add(1, "agentId");
                DataManager.formDataId.add(2, "form_id");
            }
            // counter ends equal to the element count whenever the loop finishes, so this branch
            // runs after every completed walk.
            if(counter == allElements.size()){
                completionCallback.onSuccess(true);
                try {
                    // One table per form, named lead_form_<formId>, with a copy of the column list
                    // as its columns.
                    DatabaseHelper.LEAD_FORM_TABLE_NAME = "lead_form_" + DataManager.formId;
                    DatabaseHelper.COLUMN_NAME = new ArrayList<>(DataManager.formDataId);
                    db = DatabaseHelper.getInstance(ClientLeadForms.this).getWritableDatabase();
                    DatabaseHelper.getInstance(ClientLeadForms.this).createLeadFormTable(db);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            completionCallback.onSuccess(false);
        }

    }

    /**
     * Asks the page for each field's current value in the same order getAllElementIds collected
     * ids. Each request is posted to the main looper because WebView calls must run on the UI
     * thread. Results arrive later through callbacks that append to valueArrays, so nothing has
     * been collected when this method returns.
     */
    public void getFormValuesForIds(CompletionCallback completionCallback){

        try{

        // Per-element try blocks let one failing field be logged without stopping the rest of the
        // loop.
        for(final Element el : allElements){

            if(el.hasClass("form-control")){

                    try {


                    if(el.id() != null && el.id().length() != 0) {

                        // The two travel fields use jQuery's val(); their result keeps its
                        // brackets and quotes here and is unwrapped in submitClientForm.
                        if(el.id().equals("clientlead-travel_interests")){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript("$(\"#"+el.id()+"\").val()", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {


                                            valueArrays.add(value);


                                        }
                                    });
                                }
                            });
                        }else if(el.id().equals("clientlead-travel_types")){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    webView.evaluateJavascript("$(\"#"+el.id()+"\").val()", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {

                                            valueArrays.add(value);
                                        }
                                    });
                                }
                            });
                        }else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The id is wrapped in single quotes to form a JavaScript
                                    // string literal.
                                    String elementId = "'" + el.id() + "'";
                                    webView.evaluateJavascript("javascript:document.getElementById(" + elementId + ").value", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {



                                            // evaluateJavascript returns a JSON-encoded string, so
                                            // quotes are removed, escaped newlines and tabs turn
                                            // into spaces, and runs of whitespace shrink to one
                                            // space.
                                            String dateVal = value.replace("\"", "").replaceAll("\\\\n"," ").replaceAll("\\\\t"," ")
                                                    .replaceAll("\\s{2,}"," ");
                                            Pattern mmddyyyyDateFormat = Pattern.compile("^(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])/[0-9]{4}$");
                                            Pattern mmyyyyDateFormat = Pattern.compile("^(1[0-2]|0[1-9])/[0-9]{4}$");
                                            Matcher mmddyyyyMatcher = mmddyyyyDateFormat.matcher(dateVal);
                                            Matcher mmyyyyMatcher = mmyyyyDateFormat.matcher(dateVal);

                                            boolean isMmddyyyy = mmddyyyyMatcher.matches();
                                            boolean isMmyyyy = mmyyyyMatcher.matches();

                                            // For example "03/15/2024" becomes "2024-03-15" and
                                            // "11/2023" becomes "2023-11"; anything else is passed
                                            // on unchanged.
                                            if(isMmddyyyy){
                                                String formattedDate = changeDateFormat("MM/dd/yyyy", "yyyy-MM-dd", dateVal);
                                                returnDataFromJs(formattedDate);
                                            }else if(isMmyyyy){
                                                String formattedDate = changeDateFormat("MM/yyyy", "yyyy-MM", dateVal);
                                                returnDataFromJs(formattedDate);
                                            }else {
                                                returnDataFromJs(dateVal);
                                            }
                                        }
                                    });
                                }
                            });




                        }

                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }


            }else if(el.hasClass("inline-checkbox")){

                    try {

                    if(el.id() != null && el.id().length() !=0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String elementId = "'" + el.id() + "'";
                                // Checkboxes are read through checked and stored as "1" for true
                                // and "0" for any other result.
                                webView.evaluateJavascript("javascript:document.getElementById(" + elementId + ").checked", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        String checkValue = "0";
                                        if (value.equals("true")) {
                                            checkValue = "1";
                                        }
                                        returnDataFromJs(checkValue);
                                    }
                                });
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                        completionCallback.onSuccess(false);
                }

            }else if(el.hasClass("phone-number form-control")){
                    try {
                    if(el.id() != null && el.id().length() !=0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String elementId = "'" + el.id() + "'";
                                webView.evaluateJavascript("javascript:document.getElementById(" + elementId + ").value", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // Only the JSON quotes are removed; no date handling is
                                        // applied.
                                        String phoneVal = value.replace("\"","");
                                        returnDataFromJs(phoneVal);
                                    }
                                });
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                        completionCallback.onSuccess(false);
                }
            }


        }

            // Reached once every request has been posted, before any value has come back;
            // postMessage polls for the values separately.
            completionCallback.onSuccess(true);
        }catch (Exception e){
        e.printStackTrace();
        completionCallback.onSuccess(false);
    }

    }

    //handle data from js
    public void returnDataFromJs(String data){
        // Strips the JSON quotes and appends, keeping arrival order.
        valueArrays.add(data.replace("\"",""));

    }

    /**
     * Variant that discards the result; this is the one AsyncGetFormValues calls.
     */
    public void getFormValuesForIds(Context context){
        getFormValuesForIds(new CompletionCallback() {
            @Override
            public void onSuccess(Boolean value) {

            }
        });

    }

    /**
     * Pairs each field id with the value at the same index, then sends online or inserts offline.
     * Any exception, such as fewer values than ids or a failed insert, hides the progress bar,
     * clears the collected values and reports false.
     */
    public void submitClientForm(CompletionCallback completionCallback){
        try {

            progressBar.setVisibility(View.VISIBLE);

            String formId = DataManager.formId;
            String agentId = prefs.getString("agentId", null);
            ArrayList<String> tempFormDataId = new ArrayList<>();
            ContentValues contentValues = new ContentValues();
            // Skips "id", "agentId" and "form_id", which are filled in separately.
            for(int x = 3; x < DataManager.formDataId.size(); x++){
                tempFormDataId.add(DataManager.formDataId.get(x));
            }

            for(int y = 0; y < tempFormDataId.size(); y++){
                // Multi-value fields lose their brackets and are wrapped in a one-element list, so
                // the map holds a list rather than a quoted string.
                if(tempFormDataId.get(y).equals("travel_interests")||tempFormDataId.get(y).equals("travel_types")) {
                    ArrayList<String> temp = new ArrayList<>();
                    temp.add(valueArrays.get(y).replace("[", "").replace("]", ""));
                    formDataMap.put("\"" + tempFormDataId.get(y) + "\"", temp);
                }else{
                    // For example id "first_name" with value Ann is stored as key "first_name" and
                    // value "Ann", both including their double quotes.
                    formDataMap.put("\"" + tempFormDataId.get(y) + "\"", "\"" + valueArrays.get(y) + "\"");
                }
            }

                // Connectivity is checked again at submit time, so a page opened online can still
                // be stored offline.
                if(connectivity.amOnline()) {

                    Log.d("formId", formId);
                    Log.d("AgentId", agentId);
                    Log.d("formDataMap", formDataMap.toString());
                    formDataMap.put("\"id\"", "\"XX\"");
                    formDataMap.put("\"form_id\"", "\"" + formId + "\"");
                    // formData is cleared after each submit, so it holds just this map.
                    formData.add(formDataMap);

                    DataManager.submitLeadForm(agentId, formData, new CompletionCallback() {
                        @Override
                        public void onSuccess(Boolean value) {
                                // On success the page reloads and the values are cleared through
                                // resetView. On failure the values are cleared so the next submit
                                // rebuilds them from the page.
                                completionCallback.onSuccess(value);
                                progressBar.setVisibility(View.GONE);
                                if (value) {
                                    resetView();
                                } else { // The fields stay on the page; the next Submit reads them again.
                                    valueArrays.clear();
                                    formData.clear();
                                }
                        }
                    });
                }else {


                    // Column indexes 1 and 2 are agentId and form_id; the id column at index 0
                    // gets no value here.
                    contentValues.put(DatabaseHelper.COLUMN_NAME.get(1), prefs.getString("agentId", null));
                    contentValues.put(DatabaseHelper.COLUMN_NAME.get(2), formId);
                    for(int i = 0; i < tempFormDataId.size(); i++){
                        contentValues.put(tempFormDataId.get(i), valueArrays.get(i));
                    }

                    // insertOrThrow throws when the insert fails, which sends control to the catch
                    // block and reports false.
                    db.insertOrThrow(DatabaseHelper.LEAD_FORM_TABLE_NAME, null, contentValues);

                        completionCallback.onSuccess(true);
                        progressBar.setVisibility(View.GONE);
                        resetView();
                }


        }catch (Exception e){
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            valueArrays.clear();
            formData.clear();
            completionCallback.onSuccess(false);
        }
    }




    @Override
    public void onBackPressed() {
        // Backgrounds the app instead of finishing this activity, so the form keeps its state.
        moveTaskToBack(true);
    }

    /**
     * Shows a non-cancelable dialog, which only a button can close, and does nothing for a null
     * context. isSuccess swaps in the done icon, and openPinLock makes the positive button open
     * PinLockActivity instead of dismissing. The result dialogs pass null as the negative label,
     * which leaves them with only the OK button.
     */
    private void showAlertDialog(String title, String msg, Context context, String positiveButton, String negativeButton, Boolean openPinLock, boolean isSuccess){

        if(context != null){

            int icon = android.R.drawable.ic_dialog_alert;
            if(isSuccess){
                icon = R.drawable.ic_done;
            }

            try {

                AlertDialog.Builder alertDialog;

                // API 21 and up get the Material dialog theme; older versions use the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(ClientLeadForms.this, android.R.style.Theme_Material_Dialog);
                } else {
                    alertDialog = new AlertDialog.Builder(ClientLeadForms.this);
                }

                alertDialog.setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (openPinLock) {
                                    Intent intent = new Intent(ClientLeadForms.this, PinLockActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);

                                } else {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(icon)
                        .setCancelable(false)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Object exposed to the page's JavaScript; its context is used for the result dialogs.
     */
    public class WebAppInterface {
        private Context context;
        public WebAppInterface(Context c) {
            context = c;
        }

        /**
         * Called by the page on a WebView background thread. The message text is not read; any
         * call starts a full collect-and-submit cycle.
         */
        @JavascriptInterface
        public void postMessage(String msg) {
            Log.i("POST_MESSAGE", "POST CALLED");

            // Value collection runs through an AsyncTask whose onPostExecute runs on the main
            // thread, so the Handler created in the callback is tied to the main looper.
            new AsyncGetFormValues(ClientLeadForms.this, new CompletionCallback() {
                @Override
                public void onSuccess(Boolean value) {
                    if(value){
                        // Checks every 200 ms: with 15 columns it waits until 12 values are in
                        // valueArrays, then submits once and shows the result dialog.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The page answers each field on its own time: wait until every value is back.
                                if (valueArrays.size() < DataManager.formDataId.size() - 3) {
                                    new Handler().postDelayed(this, 200);
                                    return;
                                }
                                submitClientForm(new CompletionCallback() {
                                    @Override
                                    public void onSuccess(Boolean successValue) {
                                        if (successValue) {
                                            showAlertDialog("Form Submitted", "Your form has been submitted.",context, "Ok", null, false, true );
                                        } else {
                                            showAlertDialog("Form Not Submitted", "Your form could not be submitted. Please try again.", context, "Ok", null, false, false);
                                        }
                                    }
                                });
                            }
                        }, 200);

                    }
                }
            }).execute();

        }
    }



    /**
     * Opens http and https links in an external app and returns true so the WebView does not load
     * them; file pages and other schemes load in place.
     */
    public class MyAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            if(urlString != null && (urlString.startsWith("http://") || urlString.startsWith("https://"))) {
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                context.startActivity(intent);
                return true;
            }

            return false;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is shown while a page loads and hidden when loading finishes;
            // submitClientForm also uses it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }

    public class MyWebChromeClient extends WebChromeClient{
        @Override
        public boolean onJsAlert(WebView view, String url, String message,  final JsResult result)
        {
            // Page alerts are shown as a native dialog with an empty title.
            new androidx.appcompat.app.AlertDialog.Builder(view.getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .create()
                    .show();
            // The alert is confirmed at once, so the script continues without waiting for OK;
            // returning true stops the WebView's own alert dialog.
            result.confirm();
            return true;
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process for the
     * "logUserOut" action.
     */
    private void logUserOut() {
        // Broadcast a logout request to the app's local receivers.
        Intent intent = new Intent("logUserOut");
        LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Runs the value walk off the main thread; the walk only posts work to the main looper, so it
     * finishes quickly.
     */
    public class AsyncGetFormValues extends AsyncTask<Void, Void, Void> {

        private Context context;
        private CompletionCallback listener;

        public AsyncGetFormValues(Context context, CompletionCallback completionCallback){
            this.context = context;
            listener = completionCallback;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /*
         * Run in background
         */
        @Override
        protected Void doInBackground(Void... params) {

            // The Context overload ignores its argument and the walk's own result.
            ClientLeadForms.this.getFormValuesForIds(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Always reports true, whatever the walk reported; the poll in postMessage is what
            // waits for the values.
            listener.onSuccess(true);

        }
    }

    /**
     * The reload goes through loadWebView again, so it picks the online or offline page according
     * to the current connection before clearing the collected data.
     */
    private void resetView(){

        loadWebView();
        valueArrays.clear();
        formData.clear();
        webView.scrollTo(0, 0);

    }

    /**
     * Converts a date string between two SimpleDateFormat patterns using the default locale. A
     * blank input or a parse failure gives an empty string; for example "11/2023" from "MM/yyyy"
     * to "yyyy-MM" gives "2023-11".
     */
    private static String changeDateFormat(String currentFormat, String requiredFormat, String dateString) {
        String result = "";

        if(Strings.isEmptyOrWhitespace(dateString))
            return result;

        SimpleDateFormat formatterOld = new SimpleDateFormat(currentFormat, Locale.getDefault());
        SimpleDateFormat formatterNew = new SimpleDateFormat(requiredFormat, Locale.getDefault());
        Date date = null;
        try {
            date = formatterOld.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // date stays null when parsing threw, so the empty result is returned.
        if (date != null) {
            result = formatterNew.format(date);
        }
        return result;

    }
}
