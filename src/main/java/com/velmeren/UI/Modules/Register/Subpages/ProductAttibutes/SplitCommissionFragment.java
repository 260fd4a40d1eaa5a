package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Edits how one commission of 0 to MAX_COMMISSION is split among salespeople. Item 0 is always the
 * main salesperson and takes whatever the other items leave.
 */
public class SplitCommissionFragment extends FormFragment implements SplitCommissionItem.SplitCommissionItemListener {
    public static final int MAX_COMMISSION = 100;
    private final List<SplitCommissionItem> mSplitCommissionItems = new ArrayList<>();
    private LinearLayout mSplitCommissionItemsContainer;
    private TextView mHintTextView;
    private DBEmployee mSalesPerson;
    private HashMap<Integer, Integer> mSplitCommissionMap;
    private int mCommissionAvailable;
    private boolean shouldProcessFormEvents = true;
    private View view;

    private List<DBEmployee> mSalesPersonList;

    public void setShouldProcessFormEvents(boolean shouldProcessFormEvents) {
        this.shouldProcessFormEvents = shouldProcessFormEvents;
    }

    public HashMap<Integer, Integer> getSplitCommissionMap() { return mSplitCommissionMap; }
    public void setSplitCommissionMap(HashMap<Integer, Integer> map) { mSplitCommissionMap = map; }

    public List<DBEmployee> getSalesPersonList() { return mSalesPersonList; }
    public void setSalesPersonList(List<DBEmployee> list) { mSalesPersonList = list; }

    public DBEmployee getSalesPerson() { return mSalesPerson; }
    public void setSalesPerson(DBEmployee employee) { mSalesPerson = employee; }

    @Override
    public ICFragment.EventListener getListener() {
        return super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is cached and returned on later calls, so items, form and container
        // survive a view rebuild instead of being created twice.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_split_commission, container, false);
        setForm((Form) view.findViewById(R.id.form));
        mSplitCommissionItemsContainer = (LinearLayout) view.findViewById(R.id.sectionContainer);
        mHintTextView = (TextView) view.findViewById(R.id.split_commission_hint);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view == null) {
            return;
        }

        // Items survive with the cached view, so they are only built on the first load.
        if (!mSplitCommissionItems.isEmpty()) {
            return;
        }

        modelToForm();
    }

    /**
     * В целом, этот метод обновляет форму и соответствующим образом настраивает видимость кнопки удаления
     * и состояние элементов формы. Метод перебирает все доступные элементы комиссии,
     * определяет, нужно ли показывать кнопку удаления для каждого из них, и обновляет форму,
     * гарантируя, что все изменения правильно отражаются в UI.
     */
    public void invalidateView() {
        if (view == null) {
            return;
        }

        mSplitCommissionItemsContainer.removeAllViews();

        int itemCount = mSplitCommissionItems.size();
        boolean canAddMore = false;

        // Starts from every salesperson and removes those already chosen, so each remaining option
        // can appear in only one item's list.
        List<DBEmployee> availableSalesPersons = new ArrayList<>(getSalesPersonList());

        // Whether another item can be added is decided by the last item
        for (final SplitCommissionItem splitCommissionItem : mSplitCommissionItems) {
            final DBEmployee salesperson = splitCommissionItem.getSalesperson();
            availableSalesPersons.remove(salesperson);

            final int commissionQuantity = splitCommissionItem.getCommissionQuantity();
            // Compared by reference, while formToModel uses equals. The two only agree if the same
            // DBEmployee instance is used for the main salesperson.
            final boolean sameItem = salesperson == getSalesPerson();

            final boolean visibleDeleteBtn =
                    itemCount > 1
                    && salesperson != null
                    && commissionQuantity != 0
                    && !sameItem;

            splitCommissionItem.setEditable(!sameItem);
            splitCommissionItem.getDeleteButton().setVisibility(visibleDeleteBtn ? View.VISIBLE : View.GONE);
            // Reassigned on every pass, so only the last item counts. For example, an empty
            // trailing item with no salesperson blocks adding another one.
            canAddMore = !sameItem && (salesperson != null) && (commissionQuantity != 0) && mCommissionAvailable > 0;
            mSplitCommissionItemsContainer.addView(splitCommissionItem);
        }

        // Setting options and salesperson on items fires form events. Muting them here keeps
        // onFormItemValueChanged from re-entering invalidateView during the loop.
        setShouldProcessFormEvents(false);
        for (SplitCommissionItem item : mSplitCommissionItems) {
            DBEmployee itemSalesPerson = item.getSalesperson();

            final List<DBEmployee> optionsModels = new ArrayList<>(availableSalesPersons);

            if (itemSalesPerson == null) {
                // Items without a salesperson, usually the trailing empty one, are offered only
                // the unchosen salespeople.
                item.setOptionsModels(new ArrayList<>(optionsModels));
            } else if (!itemSalesPerson.equals(getSalesPerson())) {
                // keep the item's own salesperson among its options
                optionsModels.add(itemSalesPerson);
                item.setOptionsModels(new ArrayList<>(optionsModels));
                item.setSalesperson(itemSalesPerson);
                item.setCommissionAvailable(mCommissionAvailable);
            }
        }
        setShouldProcessFormEvents(true);

        // add an empty item when more salespeople can be added
        if (!availableSalesPersons.isEmpty() && canAddMore) {
            addItem(new ArrayList<>(availableSalesPersons), null, null);
        }
    }

    /**
     * Настройка формы и её элементов в соответствии с заданными значениями модели данных.
     * Этот метод обновляет пользовательский интерфейс на основе имеющихся данных о комиссии, продавце
     * и их связях, заполняя форму нужными элементами.
     */
    private void modelToForm() {
        if (view == null) {
            return;
        }

        // Every load starts from the full 100 before recalculateCommission subtracts what the
        // saved split assigns to others.
        mCommissionAvailable = MAX_COMMISSION;
        mHintTextView.setText(String.format(LocalizationManager.getString(R.string.split_commission_hint), getSalesPerson().toString()));

        List<DBEmployee> availableList = new ArrayList<>(getSalesPersonList());

        // Mutates the caller's list in place. After this, getSalesPersonList never contains the
        // main salesperson, so later option lists exclude that salesperson.
        getSalesPersonList().remove(getSalesPerson());

        if (mSplitCommissionMap != null && !mSplitCommissionMap.isEmpty()) {
            // Build an initial item for the salesperson
            addItem(availableList, getSalesPerson(), MAX_COMMISSION);

            for (Map.Entry<Integer, Integer> employeeToCommissionEntry : getSplitCommissionMap().entrySet()) {
                DBEmployee employee = SyncableEntity.findById(DBEmployee.class, employeeToCommissionEntry.getKey());

                // Only the main salesperson's own entry gets the full list. Other employees get
                // the list without the main salesperson.
                addItem(
                    employee == getSalesPerson() ? availableList : getSalesPersonList(),
                    employee,
                    employeeToCommissionEntry.getValue()
                );
            }

            // Gives item 0 the remainder, e.g. map {7:30, 9:20} leaves the main salesperson 50.
            recalculateCommission();
        } else {
            // Build an initial item for the salesperson
            addItem(availableList, getSalesPerson(), MAX_COMMISSION);

            if (!getSalesPersonList().isEmpty()) {
                // build a second item to allow the user to add
                // more employees
                addItem(null, null, null);
            }
        }

        invalidateView();
    }

    /**
     * Метод `formToModel` преобразует данные из формы в модель данных для хранения информации о распределении комиссии.
     * Он собирает сведения о каждом продавце и связанной с ним комиссии,
     * исключая основного продавца, и сохраняет их в хэш-карте, которая ассоциирует идентификаторы
     * продавцов с их комиссией.
     */
    public void formToModel() {
        // The map is rebuilt each time, so deleted items and zero shares drop out. The main
        // salesperson's share is never stored and is derived as the remainder on load.
        mSplitCommissionMap = new HashMap<>();

        for (SplitCommissionItem item : mSplitCommissionItems) {
            DBEmployee sp = item.getSalesperson();

            if (sp != null && !sp.equals(getSalesPerson())) {
                int commission = item.getCommissionQuantity();
                if (commission != 0) {
                    mSplitCommissionMap.put(sp.id, commission);
                }
            }
        }
    }

    @Override
    public void addItem() {
        addItem(null, null, null);
    }

    public void addItem(List<DBEmployee> models, DBEmployee model, Integer commissionQuantity) {
        if (view == null) {
            return;
        }

        Form form = getForm();
        if (form == null) {
            return;
        }

        // With null, the item shares the live salesperson list rather than a copy.
        if (models == null) {
            models = getSalesPersonList();
        }

        SplitCommissionItem splitCommissionItem = new SplitCommissionItem(getActivity(), null);
        splitCommissionItem.setOptionsModels(models);
        splitCommissionItem.setSalesperson(model);
        splitCommissionItem.setCommissionQuantity(commissionQuantity == null ? 0 : commissionQuantity);
        splitCommissionItem.setFragmentManager(getFragmentManager());
        splitCommissionItem.setListener(form);
        splitCommissionItem.setSplitCommissionItemListener(this);
        splitCommissionItem.setCommissionAvailable(mCommissionAvailable);

        mSplitCommissionItems.add(splitCommissionItem);
        mSplitCommissionItemsContainer.addView(splitCommissionItem);
    }

    /**
     * Удаление указанного элемента из списка. Метод также пересчитывает общую сумму комиссионных и обновляет пользовательский интерфейс.
     */
    @Override
    public void deleteItem(SplitCommissionItem splitCommissionItem) {
        mSplitCommissionItems.remove(splitCommissionItem);
        recalculateCommission();
        invalidateView();
    }

    @Override
    public void changeCommission() {
        recalculateCommission();
        invalidateView();
    }

    public void recalculateCommission() {
        // Assumes at least one item exists. An empty list throws here.
        SplitCommissionItem currentItem = mSplitCommissionItems.get(0);

        List<SplitCommissionItem> otherItems = new ArrayList<>(mSplitCommissionItems);
        otherItems.remove(currentItem);

        int totalOfOthers = getTotalCommission(otherItems);

        // This can become negative if the other items' shares exceed MAX_COMMISSION. The main item
        // and later new items receive that value.
        mCommissionAvailable = MAX_COMMISSION - totalOfOthers;
        currentItem.setCommissionQuantity(mCommissionAvailable);
    }

    /**
     * Рассчитать общую сумму комиссионных.
     * Этот метод принимает список элементов для разделения комиссии, перебирает их
     * и суммирует комиссионные ставки, каждая из которых для своей позиции.
     */
    private int getTotalCommission(List<SplitCommissionItem> items) {
        int total = 0;
        for (SplitCommissionItem item : items) {
            total += item.getCommissionQuantity();
        }

        return total;
    }

    // FormItem.EventListener implementation

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        // False while invalidateView rewrites items, so the form's own change events don't trigger
        // another rebuild.
        if (shouldProcessFormEvents) {
            invalidateView();
        }
    }
}
