package leadForm;

/**
 * One client lead form: its id (the key under "forms") and its name.
 */
public class FormModel {

    private String id;
    private String formName;

    public FormModel(String id, String formName) {
        this.id = id;
        this.formName = formName;
    }

    public String getId() {
        return id;
    }

    public String getFormName() {
        return formName;
    }
}
