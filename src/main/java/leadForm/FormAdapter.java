/*
 * Shows each lead form name as a row and, when a row is tapped, prepares that form for offline use
 * before offering to open it. The click handler looks up the form id in the shared form map, saves
 * the id and title to the "userPrefs" preferences, and checks for the downloaded index_<id>.html
 * file. setElements then rewrites that HTML with Jsoup and createOfflineForm writes it on a
 * background task as offline_form_<id>.html. DataManager.getFormResources runs only after that
 * write reports success. Every outcome ends in showAlertDialog, whose positive button either opens
 * the form activity or starts a sync.
 */
package leadForm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.DLManager;
import com.lorrotia.erezmobile.DataManager;
import com.lorrotia.erezmobile.LoadingSplash;
import com.lorrotia.erezmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.CompletionCallback;
import util.MapUtil;

public class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created in onBindViewHolder from mContext and read only by the sync branch of
     * showAlertDialog. Dialogs are shown only from row clicks, which happen after a bind, so the
     * field is set before any dialog reads it.
     */
    private Connectivity connectivity;
    private ArrayList<FormModel> dataSet;
    private Context mContext;
    /*SharedPreferences*/
    private SharedPreferences prefs;
    /**
     * Both preference fields are assigned on each row click rather than in the constructor, and
     * only the click handler uses them.
     */
    private SharedPreferences.Editor editor;

    /**
     * The list reference is stored as given, not copied. The context is used for preferences,
     * Connectivity, dialogs and starting activities.
     */
    public FormAdapter(ArrayList<FormModel> data, Context context) {
        this.dataSet = data;
        this.mContext = context;
    }

    /**
     * Holds the one text view that shows the form name for a row inflated from lead_form_list.
     */
    public static class FormViewHolder extends RecyclerView.ViewHolder {
        public TextView filename;

        public FormViewHolder(View itemView) {
            super(itemView);
            filename = itemView.findViewById(R.id.filenameTextView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.lead_form_list, parent, false);
        return new FormViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Declared final so the click listener below captures this row's model; position is not
        // read inside the listener.
        final FormModel form = dataSet.get(position);
        ((FormViewHolder) holder).filename.setText(form.getFormName());
        connectivity = new Connectivity(mContext);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is the first key returned by MapUtil.getAllKeysForValue for the row's
                // name. If no key maps to that name, get(0) throws IndexOutOfBoundsException.
                DataManager.formId = MapUtil.getAllKeysForValue(DataManager.mapOfLeadForms, form.getFormName()).get(0);
                DataManager.formName = form.getFormName();
                prefs = mContext.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);

                // Read now so the success dialog can show it. It is null when no PIN was ever
                // saved, and string concatenation then shows the text null in the message.
                final String formPin = prefs.getString("leadFormPin", null);
                editor = prefs.edit();
                editor.putString("formId", DataManager.formId);
                editor.putString("formTitle", DataManager.formName);
                // apply saves asynchronously, so the rest of this flow reads the id and name from
                // the DataManager fields instead.
                editor.apply();

                // For form id 12 this is .../hardFiles/index_12.html under external storage, and
                // the rewritten copy is written beside it as offline_form_12.html.
                final String filePath  = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/data/com.lorrotia.erezmobile/hardFiles/index_" + DataManager.formId + ".html";
                final File originalFile = new File(filePath);

                if (originalFile.exists()) {
                    // Handler() binds to the calling thread's looper. Click listeners run on the
                    // main thread, so setElements and its callbacks also start there, 200 ms after
                    // the tap.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setElements(filePath, new CompletionCallback() {
                                @Override
                                public void onSuccess(Boolean complete) {
                                    // Without its offline copy the form is not offered.
                                    if (!complete) {
                                        showAlertDialog("Lead Form Error", "There was an error loading this lead form. Please sync your lead forms from CP Maxx and try again.", mContext, "Sync", "Cancel",false);
                                        return;
                                    }
                                    // The resource fetch runs once the rewrite has succeeded.
                                    // The fetch result then decides which dialog is shown.
                                    DataManager.getFormResources(DataManager.formId, new CompletionCallback() {
                                        @Override
                                        public void onSuccess(Boolean complete) {
                                            if (complete){
                                                showAlertDialog("Client Lead Form", "Launching this lead form will log you out of the app for security reasons and to protect your data. You will need this code to log back into CP Maxx Mobile once you have finished collecting lead forms.\n\n Your personal CP Maxx Mobile Lead Form PIN is: " + formPin, mContext, "Load Form", "Cancel", true);
                                            }else {
                                                showAlertDialog("Lead Form Error", "There was an error loading this lead form. Please sync your lead forms from CP Maxx and try again.", mContext, "Sync", "Cancel",false);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }, 200);
                } else {
                    // When no downloaded file exists, parsing is skipped and the sync dialog is
                    // shown at once.
                    showAlertDialog("Lead Form Error", "There was an error loading this lead form. Please sync your lead forms from CP Maxx and try again.", mContext, "Sync", "Cancel",false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * When formReady is true, the positive button opens the form. When it is false, the positive
     * button starts a sync, or shows a connectivity dialog when offline.
     */
    private void showAlertDialog(String title, String message, final Context context, String positiveText, String negativeText, final boolean formReady) {
        // A null context shows nothing. The builder uses the mContext field, while the context
        // parameter is used for the intents.
        if(context!=null) {
            try {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and above the Material dialog theme is applied; older devices get
                    // the default theme.
                    builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog);
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }

                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //Go to form
                                if(formReady){
                                    Intent intent = new Intent(context, ClientLeadForms.class);
                                    // NEW_TASK together with CLEAR_TASK starts the form in a fresh
                                    // task and clears the existing one, so Back from the form does
                                    // not return here.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    context.startActivity(intent);
                                }else {
                                    //go sync
                                    if (connectivity.amOnline()) {
                                        Intent intent = new Intent(context, LoadingSplash.class);
                                        context.startActivity(intent);
                                    } else {
                                        // Calls this method again with formReady false; its only
                                        // labelled button is OK, the negative button, which just
                                        // dismisses the dialog.
                                        showAlertDialog("Connectivity Error", "Please check you internet connection and try again.", mContext, null,"OK",false);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                // Any failure while building or showing the dialog is only printed, and the user
                // then sees no dialog.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports false when reading or parsing the file throws IOException. Otherwise it passes on
     * the result of createOfflineForm.
     */
    private void setElements(String filePath, final CompletionCallback processComplete){
        String absolutePath  = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.lorrotia.erezmobile/hardFiles/";
        // Only this file name is passed to createOfflineForm, not the folder.
        String newFile = "offline_form_" + DataManager.formId + ".html";
        try {
            File originalFile = new File(filePath);
            Document doc;
            // The file is parsed as UTF-8. The base URI is used by Jsoup only to resolve relative
            // URLs and is not written into the output.
            doc = Jsoup.parse(new FileInputStream(originalFile), "UTF-8", "http://forms.example/");
            Elements linkToBeChanged = doc.getElementsByTag("link");
            Elements scriptToBeChanged = doc.getElementsByTag("script");
            Elements imageToBeChanged = doc.select("img");
            Elements formAction = doc.getElementsByTag("form");

            // Only the first div with class col-sm-12 is removed; any later ones stay.
            Element div = doc.select("div.col-sm-12").first();
            if (div != null) {
                div.remove();
            }

            // Each element whose id is clientlead-text_description gets a paragraph holding its
            // value attribute as its first child. For value="Call after 5" this inserts <p>Call
            // after 5</p>. The text is parsed as HTML and is not escaped.
            for (Element el : doc.getAllElements()) {
                if (el.id().equals("clientlead-text_description")) {
                    String textValue = el.getElementById("clientlead-text_description").attr("value");
                    el.prepend("<p>" + textValue + "</p>");
                }
            }

            // These calls act on every matched tag at once. All link hrefs, script and img
            // sources, img alt text, and form action and method are removed, so the form has no
            // submit target.
            linkToBeChanged.removeAttr("href");
            scriptToBeChanged.removeAttr("src");
            imageToBeChanged.removeAttr("src");
            imageToBeChanged.removeAttr("alt");
            formAction.removeAttr("action");
            formAction.removeAttr("method");

            // Only the first link and the first script get new targets, clf.css and clf.js. The
            // rest keep no href or src.
            Element element = doc.selectFirst("link");
            if (element != null) {
                element.attr("href", "clf.css");
                element.attr("rel", "stylesheet");
                element.attr("type", "text/css");
            }

            Element script = doc.selectFirst("script");
            if (script != null) {
                script.attr("src", "clf.js");
                script.attr("type", "text/javascript");
            }

            // Every base tag gets the hardFiles folder path as its href. A page without a base tag
            // does not gain one.
            Elements base = doc.getElementsByTag("base");
            base.attr("href", absolutePath);

            // doc.html() serialises the whole modified document, and that string becomes the
            // content of the new file.
            createOfflineForm(newFile, doc.html(), new CompletionCallback() {
                @Override
                public void onSuccess(Boolean complete) {
                    if(complete){
                        processComplete.onSuccess(true);
                    }else {
                        Log.e("File Error", "Unable to create offline form.");
                        processComplete.onSuccess(false);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            processComplete.onSuccess(false);
        }
    }

    /**
     * onSuccess(true) is called once the background write has run. Only an exception thrown while
     * starting the write reports false.
     */
    private void createOfflineForm(String filename, String content, final CompletionCallback copyComplete) {
        try {
            DLManager dlManager = new DLManager();
            // The file name and the HTML are passed as the task's two arguments. The result string
            // given to onPostExecute is not inspected.
            dlManager.new WriteToAppDirectory() {
                @Override
                protected void onPostExecute(String result) {
                    copyComplete.onSuccess(true);
                }
            }.execute(filename, content);
        } catch (Exception e) {
            copyComplete.onSuccess(false);
            e.printStackTrace();
        }
    }
}
