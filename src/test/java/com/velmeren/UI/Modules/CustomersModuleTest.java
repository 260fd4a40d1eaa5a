/*
 * Drives the customers module on a tablet-sized screen, with its list pane and the detail pane
 * beside it. It checks what the list and details show, what the new customer and note forms
 * refuse, and what they save locally or send in a sync. setUp signs in with the customer, notes
 * and form-settings scenarios and builds the module's entry. Each test then goes through open,
 * which waits out the list's delayed first selection. navigation finds each pane's stack by its
 * container id, and type fills a form item and presses Done as a user would.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.inputmethod.EditorInfo;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Customers.CustomersFragment;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The customers module lists the customers that the sync brought, shows their details, and
 * creates customers and notes through its forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CustomersModuleTest extends ModuleTest {
    /**
     * Built in setUp. navigation reads its page, so it works only after open has run.
     */
    private Module mModule;

    @Before
    public void setUp() throws Exception {
        // The company sync of a register config brings the customer form settings.
        ICSyncScenario formSettings = new ICSyncScenario();
        // A GET task that fills the form field settings model, synced together with the customer
        // and notes scenarios at sign-in.
        formSettings.addTask(new StandardGetTask("v1/locations/formcustomization/settings", ICSyncScenario.getStandardParams(), DBFormFieldSettings.class));
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario(), ICSyncScenario.notesSyncScenario(), formSettings);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mModule = new ReplaceModule(Module.Type.CUSTOMERS, CustomersFragment.class, R.string.app_name_customers, R.string.ic_people);
    }

    @Test
    public void listsTheSyncedCustomer() throws Exception {
        String texts = open();
        // In the list and in the detail pane beside it.
        StringBuilder list = new StringBuilder();
        // The list view is collected on its own, since the page's texts would also match the
        // detail pane.
        SignedInApp.collect(navigation(R.id.customers_list_container).getTopFragment().getView().findViewById(R.id.listView), list);
        assertTrue(list.toString(), list.toString().contains("Nora Hale"));
        assertTrue(texts, texts.contains("Nora Hale"));
        // The location's guest customer is not listed.
        assertFalse(texts, texts.toLowerCase().contains("guest"));
    }

    @Test
    public void showsTheCustomersCellPhoneAndEmail() throws Exception {
        openNoraHale();
        String texts = mApp.shown(mModule);
        // Each label must be followed by its value on the next line, so a value shown under
        // another label does not match.
        assertTrue(texts, texts.contains("Cell phone\n603-555-0181\n"));
        assertTrue(texts, texts.contains("Email\nnora.hale@example.com\n"));
    }

    @Test
    public void refusesANewCustomerWithoutTheRequiredLastName() throws Exception {
        NavigationFragment detail = openNewCustomerForm();
        ICFragment form = detail.getTopFragment();
        // The form's items carry their field flags: 1 first name, 2 last name.
        type(form.getView().findViewWithTag(1), "Ada");
        UserTaps.click(form.getNavigationItem().getRightButton());

        TitleValueFormItem<?> lastName = form.getView().findViewWithTag(2);
        // Three signs that the save was refused: the missing field's title turns red, the form
        // stays on top, and no customer with the typed first name is stored.
        assertEquals(Color.RED, lastName.getTitleTextView().getCurrentTextColor());
        assertSame(form, detail.getTopFragment());
        assertFalse(new Select().from(DBCustomer.class).where("firstName = ?", "Ada").exists());
    }

    @Test
    public void refusedSaveLeavesTheCursorInTheMissingLastNameToTypeOn() throws Exception {
        NavigationFragment detail = openNewCustomerForm();
        ICFragment form = detail.getTopFragment();
        type(form.getView().findViewWithTag(1), "Ada");
        type(form.getView().findViewWithTag(0x10), "ada@example.com");
        UserTaps.click(form.getNavigationItem().getRightButton());

        // The user types on where the cursor stands and saves again.
        TextInputFormItem lastName = form.getView().findViewWithTag(2);
        // Focus is compared by identity with the last name's own EditText, so typing goes straight
        // into the missing field.
        assertSame(lastName.getEditText(), form.getView().findFocus());
        type(lastName, "Lovelace");
        UserTaps.click(form.getNavigationItem().getRightButton());
        // The second save must store the customer once the last name is filled in.
        assertTrue(new Select().from(DBCustomer.class).where("lastName = ?", "Lovelace").exists());
    }

    @Test
    public void savesANewCustomerThatTheListThenShows() throws Exception {
        NavigationFragment detail = openNewCustomerForm();
        ICFragment form = detail.getTopFragment();
        type(form.getView().findViewWithTag(1), "Ada");
        type(form.getView().findViewWithTag(2), "Lovelace");
        // 0x10 email: a new customer needs a contact
        type(form.getView().findViewWithTag(0x10), "ada@example.com");
        UserTaps.click(form.getNavigationItem().getRightButton());

        // The back office's duplicate search finds none; the save closes the form, and the list beside it shows her.
        assertNotSame(form, detail.getTopFragment());
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(navigation(R.id.customers_list_container).getTopFragment().getView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Ada Lovelace"));
    }

    @Test
    public void findsByItsDigitsACustomerWhosePhoneIsStoredWithSeparators() throws Exception {
        // A customer typed in at the back office, phone with its separators, comes down with the sync.
        mApp.post("v1/customers", "{\"inserted\":[{\"companyId\":101,\"firstName\":\"Iris\",\"lastName\":\"Vance\","
                + "\"fullName\":\"Iris Vance\",\"cellPhone\":\"(603) 555-0172\"}]}");
        mApp.sync(ICSyncScenario.customerSyncScenario());
        open();

        ICFragment list = navigation(R.id.customers_list_container).getTopFragment();
        ((CustomerListFragment) list).getSearchTextView().setText("6035550172");
        SignedInApp.settle();
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(list.getView().findViewById(R.id.listView), texts);
        assertTrue(texts.toString(), texts.toString().contains("Iris Vance"));
    }

    /**
     * Opens the module and taps the list's add button; on the tablet the new customer's form opens in the
     * detail pane beside the list: returns that pane's navigation, with the form on top.
     */
    private NavigationFragment openNewCustomerForm() throws Exception {
        open();
        UserTaps.click(navigation(R.id.customers_list_container).getTopFragment().getNavigationItem().getRightButton());
        NavigationFragment detail = navigation(R.id.customers_detail_container);
        assertTrue(detail.getTopFragment() instanceof CustomerEditFragment);
        return detail;
    }

    @Test
    public void savesAndSendsANoteButRefusesAnEmptyOne() throws Exception {
        openNoraHale();
        NavigationFragment detail = navigation(R.id.customers_detail_container);
        UserTaps.click(detail.getTopFragment().getView().findViewById(R.id.customer_menu));
        // The customer menu is a popup window, so the add-note item is found in the latest popup's
        // content view, not in the fragment.
        UserTaps.click(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_note));
        ICFragment note = detail.getTopFragment();
        assertTrue(String.valueOf(note), note instanceof CustomerNoteEditFragment);
        OptionFormItem employee = note.getView().findViewById(R.id.employee_item);
        assertTrue("employee spinner shows", SignedInApp.onScreen(employee.getSpinner()));
        employee.open();
        // Index 1 picks the second entry of the employee list.
        employee.getSpinner().setSelection(1);
        SignedInApp.settle();

        UserTaps.click(note.getNavigationItem().getRightButton());
        // A note with an employee but no text is refused: the note form stays on top.
        assertSame(note, detail.getTopFragment());

        type(note.getView().findViewById(R.id.notes_form_item), "Wants oat milk");
        UserTaps.click(note.getNavigationItem().getRightButton());
        assertNotSame(note, detail.getTopFragment());
        // The app's next sync (its short sync runs the notes scenario) sends the saved note.
        mApp.sync(ICSyncScenario.notesSyncScenario());
        String sent = mApp.post("customer/notes", "{}").toString();
        // The sent data must hold the note's text and no entry with a null note, so the refused
        // empty note was not sent as well.
        assertTrue(sent, sent.contains("\"note\":\"Wants oat milk\""));
        assertFalse(sent, sent.contains("\"note\":null"));
    }

    /**
     * Opens the module and waits as a user does while the tablet's list selects its first customer for the
     * detail pane beside it (the list's selection comes 300 ms after the page); returns the page's texts.
     */
    private String open() throws Exception {
        mApp.open(mModule);
        // 400 ms covers the 300 ms delay before the list's selection, so the detail pane is filled
        // before the page is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        SignedInApp.settle();
        return mApp.shown(mModule);
    }

    /** Shows Nora Hale's details: the tablet shows its first customer already; else her row in the list is tapped. */
    private void openNoraHale() throws Exception {
        open();
        // The name followed by the phone line shows only in the detail pane, so this tells whether
        // that customer's details already show.
        if (!mApp.shown(mModule).contains("Nora Hale\n603-555-0181\n")) {
            UserTaps.tap(navigation(R.id.customers_list_container).getTopFragment().getView().findViewById(R.id.listView), "Nora Hale");
        }
    }

    /** Types the text into the item's field, which shows, and presses the keyboard's Done key. */
    private static void type(TextInputFormItem item, String text) {
        // Fails instead of typing into a field that is not on screen.
        assertTrue(item.getTitle() + " shows", SignedInApp.onScreen(item.getEditText()));
        item.getEditText().setText(text);
        // The Done action is sent after the text, as the keyboard's key would send it.
        item.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private NavigationFragment navigation(int containerId) {
        // Each pane is a NavigationFragment in the module page's fragment manager, found by its
        // container id.
        return (NavigationFragment) mModule.getModulePageFragment().getFragmentManager().findFragmentById(containerId);
    }
}
