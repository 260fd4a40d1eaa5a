/*
 * Builds ICSyncScenario task lists that upload local model entities and download server data, one
 * endpoint and model class per task, choosing tasks by app configuration, business type, company
 * flags and session state. Small builder methods each create a new scenario and add
 * StandardPutTask, StandardGetTask and specialised tasks. Larger builders such as
 * fullSyncScenario, shortSyncScenario and the appointment refreshes combine them through
 * appendScenario. Many tasks are anonymous subclasses whose finish or processing hooks broadcast
 * intents, clear caches, run caller callbacks or hand data to a task added later, so the order of
 * addTask calls matters wherever one task uses another's result. All conditions are evaluated when
 * a builder runs, so a scenario reflects Settings, the current company and the current user as
 * they were at build time, and createScenarioAsync does that building off the main thread.
 */
package com.velmeren.Syncronization;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuModifierSetMap;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.Syncronization.Enablers.DrawerEntrySyncTaskEnabler;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Syncronization.Specific.AddToStoreCreditPutTask;
import com.velmeren.Syncronization.Specific.AdvertisementsGetTask;
import com.velmeren.Syncronization.Specific.BookingRefreshGetTask;
import com.velmeren.Syncronization.Specific.CashRegisterTask;
import com.velmeren.Syncronization.Specific.ConversationTask;
import com.velmeren.Syncronization.Specific.CreditCardTokenPutTask;
import com.velmeren.Syncronization.Specific.CustomerAnswersDownloadTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.DeviceOperationGetTask;
import com.velmeren.Syncronization.Specific.DiscountsGetTask;
import com.velmeren.Syncronization.Specific.EmployeeLocationsGetTask;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.ExternalMappingsPutTask;
import com.velmeren.Syncronization.Specific.GetProductsTask;
import com.velmeren.Syncronization.Specific.Membership.GetMembershipsTask;
import com.velmeren.Syncronization.Specific.MissingCustomersTask;
import com.velmeren.Syncronization.Specific.MissingNotesGetTask;
import com.velmeren.Syncronization.Specific.Orders.OrderAndOrderItemChildPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderReceiptPutTask;
import com.velmeren.Syncronization.Specific.PrepaidPackages.GetPrepaidPackageItemsTask;
import com.velmeren.Syncronization.Specific.SignedWaiverPutTask;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.Syncronization.Specific.TipsPutTask;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.Syncronization.Specific.VoidReportPutTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Synchronization.SyncTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICSyncScenario extends SyncScenario {

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread;
     * createScenarioAsync uses it to deliver the finished scenario. It is static, so every call
     * shares this one handler.
     */
    private static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

    /**
     * Selects the top-level builder used by createScenarioAsync: FullSync maps to fullSyncScenario
     * and ShortSync to shortSyncScenario.
     */
    public enum ScenarioType {
        FullSync,
        ShortSync,
    }

    public ICSyncScenario() {
    }

    /**
     * The builders read Settings, the user session and model lookups, and this method runs that
     * work on a new background thread. On success, onSuccess is posted to the main thread through
     * sMainQueueHandler. The error branch calls onError directly on the worker thread, without
     * posting it. type must not be null: a switch on a null enum throws NullPointerException on
     * the worker thread, and then no callback runs at all.
     */
    public static void createScenarioAsync(final ScenarioType type, final Callback<SyncScenario> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncScenario syncScenario = null;

                switch (type) {
                    case FullSync:
                        syncScenario = fullSyncScenario();
                        break;
                    case ShortSync:
                        syncScenario = shortSyncScenario();
                        break;
                    default:
                        break;
                }

                // Reached only if the switch produced no scenario. The method returns before
                // logging, so no creation message is written for a failed lookup.
                if (syncScenario == null) {
                    callback.onError(new Exception("Scenario not found"));
                    return;
                }

                LogManager.log("Creating %s scenario...", type.name());

                // The anonymous Runnable can only capture effectively final locals, and
                // syncScenario is reassigned inside the switch, so a final copy is taken here.
                final SyncScenario finalSyncScenario = syncScenario;
                sMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(finalSyncScenario);
                    }
                });
            }
        }).start();
    }

    /**
     * Gathers pending entities by calling getObjectsToSend on each StandardPutTask in this
     * scenario. Tasks that are not StandardPutTask instances add nothing. A scenario with no such
     * task yields an empty list. The list is newly created on each call, so the caller may change
     * it freely.
     */
    public List<SyncableEntity> getObjectsToSend() {
        List<SyncableEntity> objectsMayBeSent = new ArrayList<>();

        List<WebTask> tasks = getTasks();
        for (WebTask webTask : tasks) {
            // The instanceof test lets get tasks and plain WebTasks in the same list be skipped
            // without a cast failure.
            if (webTask instanceof StandardPutTask) {
                StandardPutTask putTask = (StandardPutTask) webTask;
                objectsMayBeSent.addAll(putTask.getObjectsToSend());
            }
        }

        return objectsMayBeSent;
    }

    /**
     * Returns true only for QuickServiceRestaurant and FullServiceRestaurant; Service, any other
     * type, or null gives false. Builders use it to choose between restaurant-only tasks (menus,
     * modifiers, production items, void reasons and reports) and non-restaurant tasks (product
     * attributes, cash machine transactions).
     */
    private static boolean isRestaurant(DBCompany.BusinessType businessType) {
        return businessType == DBCompany.BusinessType.QuickServiceRestaurant ||
                businessType == DBCompany.BusinessType.FullServiceRestaurant;
    }

    /**
     * The system tasks (version check, device validation, device operations) are appended before
     * the configuration-dependent tasks, so they sit at the front of the task list.
     */
    public static ICSyncScenario fullSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.appendScenario(systemSyncScenario());

        scenario.appendScenario(flavorSpecificFullSyncScenario());

        return scenario;
    }

    /**
     * Each if block tests its own configuration check and appends its own scenarios. The blocks
     * are not chained with else, so every block that matches is appended, in the order written.
     * The register block appends the largest group. Its floor-plan tasks are added only for
     * FullServiceRestaurant and not for QuickServiceRestaurant. fullUploadSyncScenario reuses this
     * builder to pick out upload tasks.
     */
    private static ICSyncScenario flavorSpecificFullSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        // Country, state or province, currency and denomination lookups are loaded for
        // checkout-capable configurations and for the walk-in display configuration.
        if (Settings.isCheckoutCapableAppConfig() || Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY)) {
            scenario.appendScenario(staticSyncScenario());
        }

        // Display configurations fetch only locations and partners. Every other configuration
        // takes companySyncScenario, which starts with those same tasks and then adds the location
        // settings.
        if (Settings.isDisplayAppConfig()) {
            scenario.appendScenario(locationsAndPartnersSyncScenario());
        } else {
            scenario.appendScenario(companySyncScenario());
        }

        if (Settings.isRegisterAppConfig()) {
            scenario.appendScenario(customerSyncScenario());
            scenario.appendScenario(conversationSyncScenario());
            scenario.appendScenario(notesSyncScenario());
            scenario.appendScenario(productSyncScenario());
            scenario.appendScenario(menuSyncScenario());
            // A null completion means no runnable is attached to the products download near the
            // end of the order scenario.
            scenario.appendScenario(orderSyncScenario(null));
            scenario.appendScenario(bookingSyncScenario());

            scenario.appendScenario(auditLogSyncScenario());

            scenario.appendScenario(messageTemplatesSyncScenario());

            scenario.appendScenario(waiversSyncScenario());

            // Both arguments are null, so no completion runnable runs, and the null id list is
            // handed unchanged to MissingCustomersTask.
            scenario.appendScenario(missingCustomersSyncScenario(null, null));
            // This check compares against FullServiceRestaurant alone, unlike the isRestaurant
            // checks used elsewhere.
            if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
                scenario.appendScenario(restaurantSyncScenario());
            }
        }

        if (Settings.isCustomerDisplayAppConfig()) {
            scenario.appendScenario(customerDisplaySyncScenario());
        }

        // The self-checkout block repeats the customer, conversation, product, menu and order
        // scenarios, but without notes, bookings, audit logs, templates or waivers.
        if (Settings.isAppConfig(Settings.APP_CONFIG_SELFCHECKOUT)) {
            scenario.appendScenario(customerSyncScenario());
            scenario.appendScenario(conversationSyncScenario());
            scenario.appendScenario(productSyncScenario());
            scenario.appendScenario(menuSyncScenario());
            scenario.appendScenario(orderSyncScenario(null));
        }

        // Delivery configurations append staticSyncScenario here as well, then fetch delivery
        // orders.
        if (Settings.isAppConfig(Settings.APP_CONFIG_DELIVERY)) {
            scenario.appendScenario(staticSyncScenario());

            scenario.appendScenario(deliverySyncScenario());
        }

        return scenario;
    }

    /**
     * The version check is added first. Device validation is skipped for reseller logins. Device
     * operations are fetched last.
     */
    private static ICSyncScenario systemSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.appendScenario(checkForNewVersionScenario());

        if (!UserSession.getInstance().isResellerLogin()) {
            scenario.appendScenario(deviceInfoSyncScenario());
        }

        scenario.appendScenario(deviceOperationsSyncScenario());

        return scenario;
    }

    /**
     * When countDrawerEntries is true, the whole order upload scenario is used, and it already
     * begins with the cash register and drawer entry tasks. When it is false, only the cash
     * register put and get are added. A CashRegisterTask in Prepare mode is added only when
     * completion is non-null, so a null completion leaves the scenario without any Prepare task.
     */
    public static ICSyncScenario cashRegisterDataSyncScenario(boolean countDrawerEntries, final Runnable completion) {
        ICSyncScenario scenario = new ICSyncScenario();

        if (countDrawerEntries) {
            scenario.appendScenario(orderSyncScenario(null));
        } else {
            scenario.appendScenario(cashRegistersSyncScenario());
        }

        if (completion != null) {
            // completion runs right after this task's base finish notification. It is not run if
            // the task reports an error, because only the finish hook is overridden.
            scenario.addTask(new CashRegisterTask(CashRegisterTask.Operation.Prepare, getStandardParams()) {
                @Override
                protected void notifyListenerOfFinish() {
                    super.notifyListenerOfFinish();
                    completion.run();
                }
            });
        }

        return scenario;
    }

    /**
     * Each call returns a new map holding page 0, so a builder can add keys such as startDate or
     * includeEcommerceImages without affecting other scenarios. Inside one builder the same map
     * object is passed to several tasks, so a key added before those tasks are built is present in
     * the map every one of them receives.
     */
    public static Map<String, Object> getStandardParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", 0);

        return params;
    }

    public static ICSyncScenario deviceInfoSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        // This is the only task in the scenario. systemSyncScenario leaves it out for reseller
        // logins.
        scenario.addTask(new ValidateDeviceTask());

        return scenario;
    }

    public static ICSyncScenario deviceOperationsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new DeviceOperationGetTask(getStandardParams()));

        return scenario;
    }

    /**
     * Fetches the four shared lookup tables. countriesSyncScenario fetches just the first two of
     * them.
     */
    public static ICSyncScenario staticSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        DBCompany.getCurrentBusinessType();
        scenario.addTask(new StandardGetTask("common/countries", params, DBCountry.class));
        scenario.addTask(new StandardGetTask("common/stateProvinces", params, DBStateProvince.class));
        scenario.addTask(new StandardGetTask("common/currencies", params, DBCurrency.class));
        scenario.addTask(new StandardGetTask("common/currency/denominations", params, DBCurrencyDenomination.class));

        return scenario;
    }

    /**
     * Uploads the company record to v1/locations, downloads locations through
     * locationsGetScenario, then fetches partners. The locations hook clears
     * PARTNER_INFO_REQUEST_COMPLETED_KEY and resets the partner table version when the reseller id
     * changes. The partners task is added after it, so it can set the key again.
     */
    private static ICSyncScenario locationsAndPartnersSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        // The local company record is pushed before locations are downloaded, so the put task
        // precedes the download in the list.
        scenario.addTask(new StandardPutTask("v1/locations", DBCompany.class));
        scenario.appendScenario(locationsGetScenario());
        scenario.addTask(new StandardGetTask("location/partners", params, DBPartner.class) {
            @Override
            protected void onReceivedJsonDidProcess(JSONObject json) {
                super.onReceivedJsonDidProcess(json);

                if (getObjectsReceivedCount() > 0 || !DBPartner.isInfoAvailable()) {
                    Settings.putBool(DBPartner.PARTNER_INFO_REQUEST_COMPLETED_KEY, true);
                    DBPartner.clearCurrentPartnerCache();
                    UpdateHelper.checkForUpdatesSilently();
                }
            }
        });

        return scenario;
    }

    /**
     * Starts from locationsAndPartnersSyncScenario, so the location upload and download and the
     * partner fetch come before the settings tasks added here. The business type is read once, at
     * build time.
     */
    private static ICSyncScenario companySyncScenario() {
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        Map<String, Object> params = getStandardParams();

        ICSyncScenario scenario = locationsAndPartnersSyncScenario();

        scenario.addTask(new StandardGetTask("location/hours", params, DBCompanyHour.class));
        scenario.addTask(new StandardGetTask("v1/common/loyaltyprograms", params, DBLoyaltyProgram.class));
        scenario.addTask(new StandardGetTask("common/creditloanprograms", params, DBCreditLoanProgram.class));

        // Order types are fetched only for restaurants, walk-in data only for the Service type,
        // and kiosk devices only for the self-checkout configuration.
        if (isRestaurant(businessType)) {
            scenario.addTask(new StandardGetTask("common/orderTypes", params, DBOrderType.class));
        }

        scenario.addTask(new StandardGetTask("location/tipSettings", params, DBTipSettings.class));
        scenario.addTask(new StandardGetTask("location/selfcheckouts", params, DBSelfCheckout.class));

        if (Settings.isAppConfig(Settings.APP_CONFIG_SELFCHECKOUT)) {
            scenario.addTask(new StandardGetTask("location/selfcheckout/devices", params, DBKioskDevice.class));
        }

        if (businessType == DBCompany.BusinessType.Service) {
            scenario.addTask(new StandardGetTask("location/walkin", params, DBWalkIn.class));
        }

        scenario.addTask(new StandardGetTask("v1/location/poledisplays", params, DBCustomerDisplay.class));
        scenario.addTask(new StandardGetTask("v1/locations/formcustomization/settings", params, DBFormFieldSettings.class) {
            @Override
            protected void onEntitiesProcessed() {
                DBFormFieldSettings.resetCustomFieldCache();
                super.onEntitiesProcessed();
            }
        });
        scenario.addTask(new StandardGetTask("v3/locations/receiptdesigner/settings", params, DBReceiptDesignerSettings.class));
        scenario.addTask(new StandardGetTask("location/payments/custom", params, DBCustomPaymentMethod.class) {
            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();
                DBCustomPaymentMethod.invalidateCurrentList();
            }
        });
        scenario.addTask(new StandardGetTask(1, "locations/payments/settings", params, DBPaymentSettings.class));

        // Local pin pad device changes are pushed before the pin pad list is downloaded, so the
        // put task comes first.
        scenario.addTask(new StandardPutTask("pos/pushpinpaddevices", DBPinPadDevice.class));
        scenario.addTask(new StandardGetTask("pos/pinpaddevices", params, DBPinPadDevice.class));
        scenario.addTask(new StandardGetTask("customer/customertypes", params, DBCustomerType.class));
        scenario.addTask(new StandardGetTask("v1/customers/questions", params, DBQuestionnaireQuestion.class));
        scenario.addTask(new StandardGetTask("customers/questionAnswers", params, DBQuestionnaireQuestionAnswer.class));

        scenario.addTask(new StandardGetTask("location/returnDispositions", params, DBReturnDisposition.class));
        scenario.addTask(new StandardGetTask("location/returnReasons", params, DBReturnReason.class));

        return scenario;
    }

    public static ICSyncScenario conversationSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        // Without the communication page permission the scenario is empty and conversations are not synced.
        if (!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_COMMUNICATION_PAGE)) return scenario;

        final Map<String, Object> params = new HashMap<>();
        params.put("limitDays", 30); // conversations from the last 30 days

        // When the conversations task finishes, CONVERSATION_DID_SYNC is broadcast. The
        // MissingCustomersTask with a null list is added after it.
        scenario.addTask(new ConversationTask(1, "common/conversations", params, DBConversation.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBConversation.CONVERSATION_DID_SYNC));
            }
        });
        scenario.addTask(new MissingCustomersTask(null));
        return scenario;
    }

    public static ICSyncScenario messageTemplatesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardGetTask("messageTemplates", params, DBMessageTemplates.class));

        return scenario;
    }

    /**
     * Upload only: audit logs are pushed and never downloaded.
     */
    public static ICSyncScenario auditLogSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new StandardPutTask("common/auditlogs", DBAuditLog.class));

        return scenario;
    }

    /**
     * Customer groups are downloaded first. Local customers, external mappings and notes are
     * uploaded before customers are downloaded. Employees follow the same put-then-get order. Card
     * token uploads and the time clock scenario are appended along the way.
     */
    public static ICSyncScenario customerSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardGetTask("v1/customer/groups", params, DBGroup.class));
        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new ExternalMappingsPutTask(5));
        scenario.addTask(new StandardPutTask("v1/customer/notes", DBCustomerNote.class));
        scenario.addTask(new StandardGetTask("v1/customers", params, DBCustomer.class));
        scenario.appendScenario(creditCardTokensSyncScenario());
        scenario.addTask(new StandardPutTask("employees", DBEmployee.class));
        scenario.addTask(new StandardGetTask("employees", params, DBEmployee.class) {
            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();
                DBEmployee user = DBEmployee.getCurrentUser();
                if (user != null && user.isDeleted) {
                    BroadcastManager.sendBroadcast(new Intent(UserSession.FORCE_LOGOUT_REQUESTED));
                }
            }
        });
        scenario.addTask(new StandardGetTask("employee/schedules", params, DBEmployeeSchedule.class));
        scenario.addTask(new StandardGetTask("employee/goals", params, DBEmployeeGoal.class));
        scenario.addTask(new AccessPermissionMapsGetTask());
        scenario.appendScenario(timeClockSyncScenario());
        return scenario;
    }

    public static ICSyncScenario creditCardTokensSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new CreditCardTokenPutTask());

        return scenario;
    }

    /**
     * Time clock settings and department types are downloaded before the time clock entries are
     * uploaded and then downloaded.
     */
    public static ICSyncScenario timeClockSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();
        scenario.addTask(new StandardGetTask("/employee/timeclockSettings", params, DBTimeClockSettings.class));
        scenario.addTask(new StandardGetTask("/employee/timeclocktypes", params, DBTimeClockDepartment.class));
        scenario.addTask(new StandardPutTask("employee/timeclocks", DBTimeClock.class));
        scenario.addTask(new StandardGetTask("employee/timeclocks", params, DBTimeClock.class));
        return scenario;
    }

    /**
     * Note types are downloaded, then local customer notes are uploaded. No notes download is
     * added here.
     */
    public static ICSyncScenario notesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardGetTask("customer/notetypes", params, DBCustomerNoteType.class));
        scenario.addTask(new StandardPutTask("v1/customer/notes", DBCustomerNote.class));

        return scenario;
    }

    /**
     * The catalog is loaded in this order: tax tables, categories, advertisements, products,
     * related and kit items, attribute or production data, product tax maps, then discounts and
     * their time-range, product and category maps.
     */
    public static ICSyncScenario productSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        DBCompany company = DBCompany.currentCompany();
        // includeEcommerceImages is put into params before any task is built, so every task in
        // this scenario receives it when the current company has self ordering enabled. When there
        // is no current company, the flag is left out.
        if (company != null && company.isSelfOrderingEnabled()) {
            params.put("includeEcommerceImages", true);
        }

        scenario.addTask(new StandardGetTask("taxcategories", params, DBTaxCategory.class));
        scenario.addTask(new StandardGetTask("taxes", params, DBTax.class));

        scenario.addTask(new StandardGetTask("catalog/categories", params, DBCategory.class));

        scenario.addTask(new AdvertisementsGetTask("v1/location/advertisements", params, DBAdvertisements.class));

        scenario.addTask(new GetProductsTask("catalog/products", params, DBProductService.class));

        scenario.addTask(new StandardGetTask("catalog/product/related", params, DBRelatedProduct.class));

        scenario.addTask(new StandardGetTask("catalog/kitproductitems", params, DBKitProductItem.class));

        // Exactly one of these two blocks applies: attribute tables for non-restaurant types,
        // production item tables for restaurants.
        if (!isRestaurant(businessType)) {
            scenario.addTask(new StandardGetTask("catalog/productattributes", params, DBProductAttributes.class));
            scenario.addTask(new StandardGetTask("catalog/productattributemaps", params, DBProductAttributesMap.class));
        }

        if (isRestaurant(businessType)) {
            scenario.addTask(new StandardGetTask("catalog/productionItems", params, DBProductionItem.class));
            scenario.addTask(new StandardGetTask("catalog/productionItems/productionItemProductMaps", params, DBProductionItemProductMap.class));
            scenario.addTask(new StandardGetTask("catalog/productionItems/productionItemModifierMaps", params, DBProductionItemModifierMap.class));
        }

        scenario.addTask(new StandardGetTask("catalog/product/taxes", params, DBProductTaxCategoryMap.class));

        scenario.addTask(new DiscountsGetTask(params));
        scenario.addTask(new StandardGetTask("pos/discount/timeRanges", params, DBDiscountTimeRange.class));
        scenario.addTask(new StandardGetTask("pos/discount/products", params, DBDiscountAppliedToProductService.class));
        // This is the last task added. Its finish broadcasts PRODUCT_SYNC_SCENARIO_DID_FINISH,
        // which marks the end of the product tasks for listeners.
        scenario.addTask(new StandardGetTask("pos/discount/categories", params, DBDiscountAppliedToCategories.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBProductService.PRODUCT_SYNC_SCENARIO_DID_FINISH));
            }
        });

        return scenario;
    }

    public static ICSyncScenario menuSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
        // For non-restaurant business types this returns an empty scenario, so callers can append
        // it without checking the type first.
        if (!isRestaurant(businessType)) return scenario;

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardGetTask("catalog/menu/modifier/options", params, DBMenuModifierOption.class));
        scenario.addTask(new StandardGetTask("catalog/menus", params, DBMenu.class));
        scenario.addTask(new StandardGetTask("catalog/menu/products", params, DBMenuProduct.class));
        scenario.addTask(new StandardGetTask("catalog/menu/product/related", params, DBMenuRelatedProduct.class));
        scenario.addTask(new StandardGetTask("catalog/menu/meal/menus", params, DBMealMenu.class));

        scenario.addTask(new StandardGetTask("catalog/menu/modifiers", params, DBMenuModifier.class));
        scenario.addTask(new StandardGetTask("catalog/menu/modifier/sets", params, DBMenuModifierSet.class));
        scenario.addTask(new StandardGetTask("catalog/menu/modifier/setMaps", params, DBMenuModifierSetMap.class));
        scenario.addTask(new StandardGetTask("catalog/menu/modifier/productMaps", params, DBMenuModifierProductMap.class));
        scenario.addTask(new StandardGetTask("catalog/menu/modifier/categoryMaps", params, DBMenuModifierCategoryMap.class));

        scenario.addTask(new StandardGetTask("catalog/menu/item/modifier/maps", params, DBMenuModifierItemMap.class));

        scenario.addTask(new StandardGetTask("catalog/menu/ingredients", params, DBIngredient.class));
        scenario.addTask(new StandardGetTask("catalog/menu/modifier/ingredientMaps", params, DBMenuModifierIngredientMap.class));

        return scenario;
    }

    /**
     * Customer display configurations download only discounts.
     */
    public static ICSyncScenario customerDisplaySyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new DiscountsGetTask(params));

        return scenario;
    }

    /**
     * Tasks are added in this order: cash registers and drawer entries, customer and store credit
     * uploads, card tokens, orders and their external mappings, then the order children. The
     * children are payments, taxes, items, modifiers, memberships, receipts, discounts, customer
     * sales, tips and signed waivers. The business type chooses between restaurant tasks and
     * non-restaurant tasks, and walk-in customers are uploaded only for Service.
     */
    public static ICSyncScenario orderSyncScenario(final Runnable completion) {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        scenario.appendScenario(cashRegistersSyncScenario());

        scenario.appendScenario(drawerEntriesSyncScenario());

        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new AddToStoreCreditPutTask());
        scenario.appendScenario(creditCardTokensSyncScenario());
        // Orders are uploaded through OrderPutTask before any OrderChildPutTask or
        // OrderAndOrderItemChildPutTask is added.
        scenario.addTask(new OrderPutTask("orders"));
        scenario.addTask(new ExternalMappingsPutTask(DBExternalMapping.ENTITY_TYPE_ORDERS));

        scenario.addTask(new OrderChildPutTask("payments", DBPayment.class));
        if (!isRestaurant(businessType)) {
            scenario.addTask(new StandardPutTask("pos/cashmachine/transactions", DBCashMachineTransaction.class));
        }
        scenario.addTask(new OrderChildPutTask("orderTaxes", DBOrderTax.class));
        scenario.addTask(new OrderChildPutTask("orderItems", DBOrderItem.class));
        if (isRestaurant(businessType)) {
            scenario.addTask(new OrderAndOrderItemChildPutTask("orderItem/modifiers", DBOrderItemMenuModifier.class));
        }
        scenario.addTask(new OrderAndOrderItemChildPutTask("pos/memberships", DBMembershipActivation.class));

        // Email and SMS receipt requests each have their own put task, added after order items and
        // memberships.
        scenario.addTask(new OrderReceiptPutTask("order/emails", DBOrderEmailReceipt.class));
        scenario.addTask(new OrderReceiptPutTask("order/sms", DBOrderSmsReceipt.class));

        scenario.addTask(new OrderAndOrderItemChildPutTask("orderDiscounts", DBOrderDiscount.class));
        scenario.addTask(new OrderAndOrderItemChildPutTask("customer/sales", DBCustomerSale.class));
        scenario.addTask(new TipsPutTask("tips", DBTip.class));

        scenario.addTask(new SignedWaiverPutTask(FranposEntityType.OrderItems));

        if (!isRestaurant(businessType)) {
            scenario.addTask(new StandardGetTask("catalog/productattributemaps", params, DBProductAttributesMap.class) {

            });
        }

        if (businessType == DBCompany.BusinessType.Service) {
            scenario.addTask(new StandardPutTask("location/walkin/customers", DBWalkInCustomer.class));
        }

        // Restaurant types download void reasons and then upload void reports.
        if (isRestaurant(businessType)) {
            scenario.addTask(new StandardGetTask("common/voidReasons", params, DBVoidReason.class));
            scenario.addTask(new VoidReportPutTask("voids", DBVoidReport.class));
        }

        // completion belongs to this products download, not to the refund details upload added
        // after it. It runs after the task's base finish notification and is skipped when
        // completion is null.
        scenario.addTask(new GetProductsTask("catalog/products", params, DBProductService.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                if (completion != null) {
                    completion.run();
                }
            }
        });

        scenario.addTask(new OrderAndOrderItemChildPutTask("location/refundDetails", DBRefundDetails.class));

        return scenario;
    }

    /**
     * Uses an empty params map instead of getStandardParams, so the cash register download carries
     * no page value. Local registers are uploaded before the download.
     */
    public static ICSyncScenario cashRegistersSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        HashMap<String, Object> params = new HashMap<>();

        scenario.addTask(new StandardPutTask("pos/cashregisters", DBCashRegister.class));
        scenario.addTask(new StandardGetTask("pos/cashregister/get", params, DBCashRegister.class));

        return scenario;
    }

    /**
     * A shorter order upload: cash registers, drawer entries, whole orders through v1/orders/full,
     * then order external mappings. No child put tasks are added. completion runs when the mapping
     * upload finishes.
     */
    public static ICSyncScenario orderFullSyncScenario(final Runnable completion) {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.appendScenario(cashRegistersSyncScenario());
        scenario.appendScenario(drawerEntriesSyncScenario());
        scenario.addTask(new OrderPutTask("v1/orders/full"));
        scenario.addTask(new ExternalMappingsPutTask(DBExternalMapping.ENTITY_TYPE_ORDERS) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                if (completion != null) {
                    completion.run();
                }
            }
        });

        return scenario;
    }

    public static ICSyncScenario drawerEntriesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        // The put task carries a DrawerEntrySyncTaskEnabler and is the only task in this scenario.
        // orderSyncScenario and orderFullSyncScenario both include it.
        SyncTask putDrawerEntryTask = new StandardPutTask("pos/drawerentries", DBDrawerEntry.class);
        putDrawerEntryTask.addEnabler(new DrawerEntrySyncTaskEnabler());
        scenario.addTask(putDrawerEntryTask);

        return scenario;
    }

    public static ICSyncScenario countriesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardGetTask("common/countries", params, DBCountry.class));
        scenario.addTask(new StandardGetTask("common/stateProvinces", params, DBStateProvince.class));

        return scenario;
    }

    /**
     * Searches orders with parameters supplied by the caller, keeps only the orders that need
     * local updating, and sets onCompletionEventName on the search task. When any orders are
     * imported, it queues a follow-up scenario that fetches their details.
     */
    public static ICSyncScenario ordersSearchSyncScenario(Map<String, Object> params, String onCompletionEventName) {
        ICSyncScenario scenario = new ICSyncScenario();

        EntitiesSearchTask searchTask = new EntitiesSearchTask("v1/orders/search", params, DBOrder.class) {
            @Override
            protected List<? extends SyncableEntity> replaceEntitiesFromArray(JSONArray jsonArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
                JSONArray orderArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject orderJson = jsonArray.getJSONObject(i);
                    if (orderJson.length() == 0) continue;

                    int orderId = orderJson.optInt("id");
                    SyncableEntity entity = SyncableEntity.findById(getEntityClass(), orderId);
                    // skip existing orders that are fully paid and not split
                    boolean addOrder = entity == null;
                    if (entity instanceof DBOrder) {
                        DBOrder order = (DBOrder) entity;
                        addOrder = order.balance > 0 || order.isPaymentsSplitted;
                    }
                    if (addOrder) {
                        orderArray.put(orderJson);
                    }
                }

                return super.replaceEntitiesFromArray(orderArray);
            }

            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> result) {
                // Does nothing when no orders were imported. Otherwise, if this task's listener is
                // a SyncManager, orderDetailsSyncScenario is added to it for the obtained ids,
                // with no callback. With any other listener, no details are fetched.
                super.onImportedObtainedEntities(result);

                if (result.size() == 0) return;

                // we need to sync details and related customers, orderItems, tips and payments
                // right after the new orders were received
                WebTaskListener listener = getListener();
                if (listener instanceof SyncManager) {
                    SyncManager syncManager = (SyncManager)listener;
                    SyncScenario orderDetailsSyncScenario = orderDetailsSyncScenario(getObtainedEntitiesIds(), null);
                    syncManager.addSyncScenario(orderDetailsSyncScenario);
                }
            }
        };
        searchTask.setOnCompletionEventName(onCompletionEventName);
        scenario.addTask(searchTask);
        return scenario;
    }

    /**
     * Missing customers are fetched first, then each detail table for the given order ids, sent
     * under the key orders. Item modifiers are fetched only for restaurant business types. Order
     * taxes are the last task.
     */
    public static ICSyncScenario orderDetailsSyncScenario(final List<Integer> orderIds, final Callback callback) {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        scenario.appendScenario(missingCustomersSyncScenario(null, null));

        Map<String, Object> orderIdsParam = new HashMap<>();
        orderIdsParam.put("orders", orderIds);

        scenario.addTask(new SpecialGetTask(1, "orderitem/get", orderIdsParam, DBOrderItem.class));

        if (isRestaurant(businessType)) {
            scenario.addTask(new StandardGetTask(1, "orderItem/modifiers/get", orderIdsParam, DBOrderItemMenuModifier.class));
        }

        scenario.addTask(new SpecialGetTask(1, "payment/get", orderIdsParam, DBPayment.class){
            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> result) {
                super.onImportedObtainedEntities(result);
                if (result.isEmpty()) return;
                IntentBuilder.dataDidChange(DBPayment.class).broadcast();
            }
        });

        scenario.addTask(new SpecialGetTask(1, "tip/get", orderIdsParam, DBTip.class));
        scenario.addTask(new SpecialGetTask(1, "orderdiscount/get", orderIdsParam, DBOrderDiscount.class));

        // Works on a copy of orderIdsParam. The mapping request therefore carries the orders key,
        // the order mapping type and the same id list under ids, while orderIdsParam itself stays
        // unchanged for the other tasks.
        final Map<String, Object> externalMappingParams = new HashMap<>(orderIdsParam);
        externalMappingParams.put("type", DBExternalMapping.ENTITY_TYPE_ORDERS);
        externalMappingParams.put("ids", orderIds);
        scenario.addTask(new SpecialGetTask(1, "common/externalMappings/specific", externalMappingParams, DBExternalMapping.class));
        scenario.addTask(new SpecialGetTask(1, "ordertax/get", orderIdsParam, DBOrderTax.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBOrder.SEARCHED_ORDER_DETAILS_DID_SYNC));
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });

        return scenario;
    }

    /**
     * Fetches only order items for the given ids, sent under the key orders. callback receives
     * onSuccess(null) when that task finishes. Errors are not passed to callback, because only the
     * finish hook is overridden.
     */
    public static ICSyncScenario orderItemsSyncScenario(final List<Integer> orderIds, final Callback<Object> callback) {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> orderIdsParam = new HashMap<>();
        orderIdsParam.put("orders", orderIds);

        scenario.addTask(new SpecialGetTask(1, "orderitem/get", orderIdsParam, DBOrderItem.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });

        return scenario;
    }

    /**
     * Builds the configuration-dependent full scenario without the system tasks, then copies only
     * its EntitiesPutTask instances into a new scenario. Any other task is dropped, together with
     * its hooks. The builder conditions still apply, so put tasks inside builders that return
     * early (conversations, menus, bookings) appear only when those conditions hold.
     */
    public static ICSyncScenario fullUploadSyncScenario() {
        ICSyncScenario scenario = flavorSpecificFullSyncScenario();

        ICSyncScenario scenarioWithPUTOperations = new ICSyncScenario();
        List<WebTask> tasks = scenario.getTasks();

        for(WebTask task: tasks) {
            if (task instanceof EntitiesPutTask) {
                scenarioWithPUTOperations.addTask(task);
            }
        }

        return scenarioWithPUTOperations;
    }

    /**
     * Returns an empty scenario when there is no current company or booking is disabled. Otherwise
     * reference data comes first: schedules, employee groups and services, retention types,
     * booking groups and resources. Then booking headers and bookings are each uploaded before
     * they are downloaded. Questionnaire answers, addons, status colors and missing notes follow.
     */
    public static ICSyncScenario bookingSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.bookingEnabled) return scenario;

        Map<String, Object> params = getStandardParams();
        scenario.addTask(new StandardGetTask("employee/schedules", params, DBEmployeeSchedule.class));

        scenario.addTask(new StandardGetTask("employee/groups", params, DBBookingGroupEmployeeMap.class));
        scenario.addTask(new StandardGetTask("employee/services", params, DBEmployeeService.class));

        scenario.addTask(new StandardGetTask("booking/retentionTypes", params, DBBookingRetentionType.class));
        scenario.addTask(new StandardGetTask("booking/groups", params, DBBookingGroups.class));
        scenario.addTask(new StandardGetTask("booking/resources", params, DBBookingResources.class));

        scenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
        scenario.addTask(new StandardGetTask("booking/headers", params, DBBookingHeader.class));

        // Created before the bookings download but added after it. The download's hook fills this
        // task's group ids from the processed bookings, so this task must stay after the bookings
        // task.
        final CustomerAnswersDownloadTask customerAnswersTask = new CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group.Booking, null);

        scenario.addTask(new StandardPutTask("v1/bookings", DBBooking.class));
        scenario.addTask(new StandardGetTask("bookings", params, DBBooking.class) {
            @Override
            protected void onEntitiesProcessed() {
                // Collects oneServiceUId from each processed DBBooking. When no bookings were
                // processed, the answers task gets an empty list.
                super.onEntitiesProcessed();
                List<String> headerUIds = new ArrayList<>();
                for (SyncableEntity entity : getProcessedEntities()) {
                    if (entity instanceof DBBooking) {
                        headerUIds.add(((DBBooking) entity).oneServiceUId);
                    }
                }
                customerAnswersTask.setGroupIds(headerUIds);
            }
        });
        scenario.addTask(customerAnswersTask);

        scenario.appendScenario(bookingAddonsSyncScenario());

        scenario.addTask(new StandardGetTask("booking/status/colors", params, DBBookingStatusAttributes.class));

        scenario.addTask(new MissingNotesGetTask() {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBBooking.BOOKING_SYNC_SCENARIO_DID_FINISH));
            }
        });

        return scenario;
    }

    /**
     * This booking-enabled check also covers appointmentsRefreshUploadSyncScenario, which appends
     * this builder without checking first. Addons are uploaded before they are downloaded.
     */
    public static ICSyncScenario bookingAddonsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.bookingEnabled) return scenario;

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        scenario.appendScenario(bookingAddonsUploadSyncScenario());
        scenario.addTask(new StandardGetTask("bookings/addons", params, DBBookingAddon.class));

        return scenario;
    }

    public static ICSyncScenario bookingAddonsUploadSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new StandardPutTask("bookings/addons", DBBookingAddon.class));

        return scenario;
    }

    /**
     * Starts from appointmentsRefreshUploadSyncScenario, so pending uploads and booking reference
     * data come before the date-bounded downloads. Both dates are formatted with
     * SyncableEntity.sSendDateFormatter and stored in one fresh standard params map, which is
     * passed to every refresh task here.
     */
    public static ICSyncScenario appointmentsRefreshSyncScenario(Date startDate, Date endDate) {
        ICSyncScenario scenario = appointmentsRefreshUploadSyncScenario();

        String startDateString = SyncableEntity.sSendDateFormatter.format(startDate);
        String endDateString = SyncableEntity.sSendDateFormatter.format(endDate);

        Map<String, Object> params = ICSyncScenario.getStandardParams();
        params.put("startDate", startDateString);
        params.put("endDate", endDateString);

        scenario.addTask(new StandardGetTask("employee/services", params, DBEmployeeService.class));
        scenario.addTask(new StandardGetTask("employee/groups", params, DBBookingGroupEmployeeMap.class));

        // Headers, bookings and schedules use BookingRefreshGetTask with the date range. Employee
        // services and groups use plain get tasks with the same params.
        scenario.addTask(new BookingRefreshGetTask("booking/headers", params, DBBookingHeader.class));
        scenario.addTask(new BookingRefreshGetTask("bookings", params, DBBooking.class));
        scenario.addTask(new BookingRefreshGetTask("employee/schedules", params, DBEmployeeSchedule.class));

        scenario.appendScenario(bookingAddonsSyncScenario());

        scenario.addTask(new MissingNotesGetTask());
        scenario.addTask(new MissingCustomersTask(null) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBBooking.BOOKING_DATA_DID_REFRESH));
            }
        });

        return scenario;
    }

    /**
     * Uploads customers, notes, booking headers, bookings and signed waivers for bookings. It then
     * refreshes retention types, groups, resources and status colors, then addons (only when
     * booking is enabled), then audit logs. Both refresh builders start from this scenario.
     */
    public static ICSyncScenario appointmentsRefreshUploadSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new StandardPutTask("v1/customer/notes", DBCustomerNote.class));
        scenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
        scenario.addTask(new StandardPutTask("v1/bookings", DBBooking.class));
        scenario.addTask(new SignedWaiverPutTask(FranposEntityType.Bookings));

        scenario.addTask(new StandardGetTask("booking/retentionTypes", params, DBBookingRetentionType.class));
        scenario.addTask(new StandardGetTask("booking/groups", params, DBBookingGroups.class));
        scenario.addTask(new StandardGetTask("booking/resources", params, DBBookingResources.class));

        scenario.addTask(new StandardGetTask("booking/status/colors", params, DBBookingStatusAttributes.class));

        scenario.appendScenario(bookingAddonsSyncScenario());

        scenario.appendScenario(auditLogSyncScenario());

        return scenario;
    }

    /**
     * Upload variant: the same customer, note, header and booking uploads, plus addon and audit
     * log uploads. It adds no StandardGetTask and no signed waiver upload.
     */
    public static ICSyncScenario appointmentsUploadSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new StandardPutTask("v1/customer/notes", DBCustomerNote.class));
        scenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
        scenario.addTask(new StandardPutTask("v1/bookings", DBBooking.class));

        scenario.appendScenario(bookingAddonsUploadSyncScenario());

        scenario.appendScenario(auditLogSyncScenario());

        return scenario;
    }

    /**
     * customerIds must not be null, because the loop iterates over it. An empty list adds no
     * per-customer tasks and leaves only the uploads and the notes task. Each id puts customerId
     * into params and then adds a header refresh task and a booking refresh task.
     */
    public static ICSyncScenario customerAppointmentsRefreshSyncScenario(Date startDate, Date endDate, List<Integer> customerIds) {
        ICSyncScenario scenario = appointmentsRefreshUploadSyncScenario();

        String startDateString = SyncableEntity.sSendDateFormatter.format(startDate);
        String endDateString = SyncableEntity.sSendDateFormatter.format(endDate);

        Map<String, Object> params = ICSyncScenario.getStandardParams();
        params.put("startDate", startDateString);
        params.put("endDate", endDateString);

        for (Integer customerId : customerIds) {
            params.put("customerId", customerId);

            scenario.addTask(new BookingRefreshGetTask("booking/headers", params, DBBookingHeader.class));
            scenario.addTask(new BookingRefreshGetTask("bookings", params, DBBooking.class));
        }

        scenario.addTask(new MissingNotesGetTask() {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBBooking.BOOKING_DATA_DID_REFRESH));
            }
        });

        return scenario;
    }

    public static ICSyncScenario prepaidPackagesRefreshSyncScenario(Integer customerId, Integer providerId) {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new GetPrepaidPackageItemsTask(customerId, providerId, null));

        return scenario;
    }

    public static ICSyncScenario membershipInfoRefreshSyncScenario(Integer customerId) {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new GetMembershipsTask(customerId, null));

        return scenario;
    }

    /**
     * Floor-plan data: rooms, sections and tables are uploaded in that order and then downloaded
     * in the same order. The full sync adds this only for FullServiceRestaurant.
     */
    public static ICSyncScenario restaurantSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardPutTask("catalog/restaurant/room", DBRestaurantRoom.class));
        scenario.addTask(new StandardPutTask("catalog/restaurant/section", DBRestaurantSection.class));
        scenario.addTask(new StandardPutTask("catalog/restaurant/table", DBRestaurantObject.class));

        scenario.addTask(new StandardGetTask("catalog/restaurant/table/getRoom", params, DBRestaurantRoom.class));
        scenario.addTask(new StandardGetTask("catalog/restaurant/table/getSection", params, DBRestaurantSection.class));
        scenario.addTask(new StandardGetTask("catalog/restaurant/table/getTable", params, DBRestaurantObject.class));

        return scenario;
    }

    /**
     * onCompletion runs after the task's base finish notification and is not run on the error
     * path. customerIds is passed through unchanged.
     */
    public static ICSyncScenario missingCustomersSyncScenario(final Runnable onCompletion,
                                                              List<Integer> customerIds) {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new MissingCustomersTask(customerIds) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }

            @Override
            protected void notifyListenerOfError(Exception ex) {
                super.notifyListenerOfError(ex);
            }
        });

        return scenario;
    }

    /**
     * Wraps the silent update check in a WebTask so it can be placed in a scenario.
     * performHttpRequest sends no request of its own: it calls
     * UpdateHelper.checkForUpdatesSilently and reports finish at once. validateRestrictions
     * returns no exception.
     */
    private static ICSyncScenario checkForNewVersionScenario() {
        WebTask checkForNewVersionTask = new WebTask() {
            @Override
            protected void performHttpRequest() {
                UpdateHelper.checkForUpdatesSilently();
                notifyListenerOfFinish();
            }

            @Override
            protected Exception validateRestrictions() {
                return null;
            }
        };

        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(checkForNewVersionTask);

        return scenario;
    }

    /**
     * Display configurations get only the system tasks. Other configurations get order uploads,
     * notes, bookings, audit logs, templates and time clock, with locations and partners last.
     * Customers, products, menus and company settings are not part of this scenario.
     */
    private static ICSyncScenario shortSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.appendScenario(systemSyncScenario());
        if (!Settings.isDisplayAppConfig()) {
            scenario.appendScenario(orderSyncScenario(null));
            scenario.appendScenario(notesSyncScenario());
            scenario.appendScenario(bookingSyncScenario());
            scenario.appendScenario(auditLogSyncScenario());
            scenario.appendScenario(messageTemplatesSyncScenario());
            scenario.appendScenario(timeClockSyncScenario());
            scenario.appendScenario(locationsAndPartnersSyncScenario());
        }

        return scenario;
    }

    private static ICSyncScenario deliverySyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        // The delivery configuration downloads delivery orders into DBOrder, using the standard
        // page parameter.
        scenario.addTask(new StandardGetTask("orders/delivery", params, DBOrder.class));

        return scenario;
    }

    private static ICSyncScenario waiversSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = getStandardParams();

        // Waivers are downloaded first, then terms. The terms task's finish broadcasts
        // WAIVER_DATA_DID_REFRESH.
        scenario.addTask(new StandardGetTask("location/waivers", params, DBWaiver.class));
        scenario.addTask(new StandardGetTask("location/waiver/terms", params, DBWaiverTerms.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent(DBWaiver.WAIVER_DATA_DID_REFRESH));
            }
        });

        return scenario;
    }

    /**
     * Overload that builds the same scenario with no callback.
     */
    public static ICSyncScenario locationsGetScenario() {
        return locationsGetScenario(null);
    }

    /**
     * Downloads locations, then the employee's locations. callback, if given, is told only about
     * the second task: onSuccess with that task when it finishes, or onError with its exception.
     */
    public static ICSyncScenario locationsGetScenario(final Callback<WebTask> callback) {
        ICSyncScenario scenario = new ICSyncScenario();

        final Map<String, Object> params = getStandardParams();

        scenario.addTask(new StandardGetTask("locations", params, DBCompany.class) {
            @Override
            protected void onEntitiesProcessed() {
                // The company cache is cleared before currentCompany is read here, so the lookup
                // does not return the previously cached company.
                DBCompany.clearCurrentCompanyCache();

                DBCompany company = DBCompany.currentCompany();
                if (company != null) {
                    company.getReceiptLogo();
                    int storedPartnerId = Settings.getInt(DBPartner.PARTNER_ID_SETTINGS_KEY);
                    // A null resellerId counts as partner 0. When it differs from the stored id,
                    // for example stored 0 and new 42, the new id is stored, the partner-info
                    // completed flag is set to false, DBPartner's table version is reset and the
                    // partner cache is cleared.
                    int newPartnerId = company.resellerId != null ? company.resellerId : 0;

                    if (storedPartnerId != newPartnerId) {
                        Settings.putInt(DBPartner.PARTNER_ID_SETTINGS_KEY, newPartnerId);
                        Settings.putBool(DBPartner.PARTNER_INFO_REQUEST_COMPLETED_KEY, false);

                        DBTableVersion.resetVersionForEntity(DBPartner.class);
                        DBPartner.clearCurrentPartnerCache();
                    }
                }

                // The base processing runs after the cache and partner handling. With no current
                // company, only this base call takes effect.
                super.onEntitiesProcessed();
            }
        });

        scenario.addTask(new EmployeeLocationsGetTask(params) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                if (callback != null) {
                    callback.onSuccess(this);
                }
            }

            @Override
            protected void notifyListenerOfError(Exception ex) {
                super.notifyListenerOfError(ex);
                if (callback != null) {
                    callback.onError(ex);
                }
            }
        });

        return scenario;
    }
}
