/*
 * Runs the app's ActiveAndroid models against SQLite under Robolectric. setUp initializes
 * ActiveAndroid with the model classes and type serializers these tests touch, and tearDown
 * disposes it. The helpers save rows without relations. The tests then read the rows back through
 * the models' own query methods and through SyncableEntity's JSON import and lookup.
 */
package com.velmeren.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.isskit.DB.SyncableEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Models stored in SQLite through the app's own queries, and filled from sync JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelStorageTest {

    @Before
    public void setUp() {
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("model_storage_test.db")
                .addModelClasses(DBCountry.class, DBCategory.class, DBProductService.class, DBRegisterTask.class)
                .addTypeSerializer(DateTypeSerializer.class)
                .addTypeSerializer(JSONObjectTypeSerializer.class)
                .create(), false);
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    private static DBCountry country(Integer id, String name, String code, int displayOrder) {
        DBCountry country = new DBCountry();
        country.id = id;
        country.name = name;
        country.twoLetterISOCode = code;
        country.displayOrder = displayOrder;
        country.clearModifiedState();
        country.saveWithoutRelations();
        return country;
    }

    @Test
    public void savedModelsAreReadBackByTheAppQueries() {
        DBCountry canada = country(2, "Canada", "CA", 2);
        country(1, "United States", "US", 1);
        // This row is saved, then marked deleted and saved again, so it exists but must be left
        // out of the queries below.
        DBCountry deleted = country(3, "Côte d'Ivoire", "CI", 0);
        deleted.isDeleted = true;
        deleted.saveWithoutRelations();

        // Results follow displayOrder, so 1 comes before 2; the deleted row, with displayOrder 0,
        // would otherwise come first.
        List<DBCountry> countries = DBCountry.getCountries();
        assertEquals(2, countries.size());
        assertEquals("United States", countries.get(0).name);
        // assertSame shows that the query returns the very instance saved above, not a new object.
        assertSame(canada, countries.get(1));
        assertEquals(Integer.valueOf(2), countries.get(1).displayOrder);

        assertSame(canada, DBCountry.getCountryWithTwoLetterCode("CA"));
        assertNull(DBCountry.getCountryWithTwoLetterCode("CI"));
        // A code containing quotes and an OR clause finds no row, so the value is matched
        // literally.
        assertNull(DBCountry.getCountryWithTwoLetterCode("x' OR '1'='1"));
    }

    @Test
    public void syncJsonUpdatesTheRowWithThatIdAndKeepsItsMobileId() throws Exception {
        DBCountry stored = country(5, "Old name", "OL", 1);
        // The locally assigned mobileId is kept here because the JSON below sends null for it.
        Long mobileId = stored.mobileId;

        // An import with server id 5 must update the existing row rather than insert a second one.
        SyncableEntity.replaceFromJSON(DBCountry.class,
                new JSONObject("{\"id\":5,\"mobileId\":null,\"name\":\"New name\",\"displayOrder\":4}"));

        List<DBCountry> countries = DBCountry.getCountries();
        assertEquals(1, countries.size());
        assertEquals("New name", countries.get(0).name);
        assertEquals(Integer.valueOf(4), countries.get(0).displayOrder);
        // The null mobileId in the JSON must not overwrite the stored one.
        assertEquals(mobileId, countries.get(0).mobileId);
    }

    @Test
    public void syncJsonWhoseMobileIdBelongsToAnotherServerRowIsNotMerged() throws Exception {
        DBCountry stored = country(5, "Stored", "ST", 1);

        // The JSON reuses row 5's mobileId under a different server id, 7.
        DBCountry imported = SyncableEntity.replaceFromJSON(DBCountry.class,
                new JSONObject("{\"id\":7,\"mobileId\":" + stored.mobileId + ",\"name\":\"Imported\",\"displayOrder\":2}"));

        // There are two rows afterwards: the import was inserted as its own row and did not
        // overwrite row 5.
        assertEquals(2, DBCountry.getCountries().size());
        assertEquals("Stored", SyncableEntity.findById(DBCountry.class, 5).name);
        assertEquals(Integer.valueOf(7), imported.id);
        // The imported row gets a mobileId of its own rather than taking over row 5's.
        assertNotEquals(stored.mobileId, imported.mobileId);
    }

    private static DBCategory category(int id, Integer parentCategoryId) {
        DBCategory category = new DBCategory();
        category.id = id;
        category.parentCategoryId = parentCategoryId;
        category.isActive = true;
        category.saveWithoutRelations();
        return category;
    }

    @Test
    public void movingACategoryKeepsTheSubcategoryOfItsProducts() {
        category(1, null);
        DBCategory drinks = category(9, 1);
        // This builds a chain: 12 under 9, and 9 under 1.
        DBCategory tea = category(12, 9);
        DBProductService greenTea = new DBProductService();
        greenTea.id = 40;
        greenTea.categoryId = 12;
        // The path is computed now, while category 9 is still under 1.
        greenTea.categoryPath = tea.getPathToRootCategory();
        greenTea.saveWithoutRelations();

        category(3, null);
        // Moving 9 from under 1 to under 3; saving it must rewrite the stored path of the products
        // below it.
        drinks.parentCategoryId = 3;
        drinks.saveWithoutRelations();

        // The product keeps its own category 12 and its parent 9; only the root changes from 1 to
        // 3.
        assertEquals("/12//9//3/", SyncableEntity.findById(DBProductService.class, 40).categoryPath);
    }

    @Test
    public void storeCreditQueuedForACustomerNotYetSyncedIsCounted() {
        // A new customer that was never saved or synced.
        DBCustomer customer = new DBCustomer();
        DBRegisterTask.createAddToStoreCreditTask(customer, 5.25);

        // 5.25 is exact in binary, so a delta of 0 is enough.
        assertEquals(5.25, customer.getPendingStoreCredit(), 0);
    }
}
