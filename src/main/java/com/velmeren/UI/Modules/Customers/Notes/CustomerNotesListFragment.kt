/*
 * Shows one customer's notes as a list grouped by customer, reading rows with a raw SQL query and
 * turning them into note rows with dates, authors, alert markers and up to three image thumbnails.
 * The base list fragment asks for the cursor through getDataCursor and binds each row with
 * createItemView and bindView, while a broadcast receiver and the remote sync in
 * requestRemoteDataIfNeeded both end in a refresh of that cursor. Taps first pass a permission
 * check and then a same-company check before a note is loaded by _id and passed to the
 * EventListener. A long press saves the row position so the later popup menu click can find the
 * same note again.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupMenu
import android.widget.TextView

import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.DB.Models.DBEmployee
import com.velmeren.Helpers.NameFormatter
import com.velmeren.Helpers.getBool
import com.velmeren.Helpers.getInt
import com.velmeren.Helpers.getLong
import com.velmeren.Helpers.getString
import com.velmeren.R
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.Syncronization.Specific.SpecialGetTask
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog
import com.velmeren.UI.Shared.Controls.RoundedCornersImageView
import com.velmeren.UI.Shared.Images.ViewImagesDialog
import com.velmeren.UserSession
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

import java.util.Date
import java.util.HashMap

class CustomerNotesListFragment : CustomerDataListBaseFragment(), PopupMenu.OnMenuItemClickListener {

    /**
     * Row position saved by onItemLongClick for onMenuItemClick, because the popup menu callback
     * does not receive the list position.
     */
    private var mSelectedPosition = -1

    /**
     * Calls onRefresh whenever a data-change broadcast for DBCustomerNote arrives, so the list
     * re-queries after notes are saved, deleted or synced.
     */
    private val mNotesChangesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onRefresh()
        }
    }

    /**
     * Caches the lookups for the row's child views so each one is found once per holder.
     */
    private class ViewHolder(itemView: View) {
        val sectionHeaderTextView = itemView.findViewById<TextView>(R.id.section_header_text_view)
        val dateTextView = itemView.findViewById<TextView>(R.id.date_text_view)
        val customerTextView = itemView.findViewById<TextView>(R.id.customer_text_view)
        val employeeTextView = itemView.findViewById<TextView>(R.id.employee_text_view)
        val notesTextView = itemView.findViewById<TextView>(R.id.notes_text_view)
        val warningStroke = itemView.findViewById<View>(R.id.warning_stroke_view)
        val warningIcon = itemView.findViewById<View>(R.id.warning_icon_view)
        val alertsTextView = itemView.findViewById<TextView>(R.id.alerts_text_view)
        val roundedCornersImageView1 = itemView.findViewById<RoundedCornersImageView>(R.id.networkImageView1)
        val roundedCornersImageView2 = itemView.findViewById<RoundedCornersImageView>(R.id.networkImageView2)
        val roundedCornersImageView3 = itemView.findViewById<RoundedCornersImageView>(R.id.networkImageView3)
    }

    override fun getCursorRequest() = null

    override fun getEmptyViewTextId() = R.string.empty_notes

    /**
     * Returns null when no customer is set, so nothing is queried. Otherwise notes are joined to
     * their customer by either the server id or the mobile id, and customerQuerySelection is added
     * to the WHERE clause. The ORDER BY keeps each customer's notes together, which
     * isSectionHeaderNeeded depends on. Within a customer, alerts come first and then the newest
     * notes. IFNULL turns a missing employee into '?', and the company join is a LEFT JOIN, so
     * notes without a company are still listed.
     */
    override fun getDataCursor(filter: String?): Cursor? {
        customer?.let {
            val query = "SELECT " +
                    "    DBCustomerNote._id, " +
                    "    DBCustomerNote.createdDate, " +
                    "    DBCustomerNote.note, " +
                    "    DBCustomerNote.isAlert, " +
                    "    DBCustomerNote.isPosAlert, " +
                    "    DBCustomerNote.imageUrl1, " +
                    "    DBCustomerNote.imageUrl2, " +
                    "    DBCustomerNote.imageUrl3, " +
                    "    DBCustomerNote.companyId, " +
                    "    DBCustomer.id AS sectionId, " +
                    "    DBCustomer.parentCustomerId, " +
                    "    DBCustomer.parentCustomerMobileId, " +
                    "    DBCustomer.firstName, " +
                    "    DBCustomer.lastName, " +
                    "    IFNULL(DBEmployee.fullName, '?') AS employeeFullName, " +
                    "    DBCustomerNoteType.name AS typeName, " +
                    "    loc.name as companyName " +
                    "FROM " +
                    "    DBCustomerNote " +
                    "    INNER JOIN DBCustomer ON (DBCustomerNote.customerId = DBCustomer.id OR DBCustomerNote.customerMobileId = DBCustomer.mobileId) " +
                    "    LEFT JOIN DBEmployee ON (DBCustomerNote.employeeId = DBEmployee.id) " +
                    "    INNER JOIN DBCustomerNoteType ON (DBCustomerNote.customerNoteTypeId = DBCustomerNoteType.id) " +
                    "    LEFT JOIN DBCompany loc ON DBCustomerNote.companyId = loc.id " +
                    "WHERE " +
                    "    DBCustomerNote.isDeleted = 0 AND DBCustomer.isDeleted = 0 $customerQuerySelection " +
                    "ORDER BY " +
                    "    DBCustomer.id ASC, " +
                    "    DBCustomerNote.isAlert DESC, " +
                    "    DBCustomerNote.createdDate DESC"

            return ActiveAndroid.getDatabase().rawQuery(query, null)
        }

        return null
    }

    /**
     * Registers or unregisters the notes receiver together with whatever the base class observes,
     * so the receiver is only active while the base class is observing.
     */
    override fun observeBroadcasts(isObserving: Boolean) {
        super.observeBroadcasts(isObserving)
        BroadcastManager.observeBroadcasts(isObserving, mNotesChangesReceiver, SyncableEntity.getDataDidChangeEventName(DBCustomerNote::class.java))
    }

    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View? {
        return LayoutInflater.from(context).inflate(R.layout.item_customer_note, parent, false)
    }

    /**
     * Every column is read before isSectionHeaderNeeded runs, because that method moves the
     * fragment's cursor to other rows.
     */
    override fun bindView(v: View, context: Context, cursor: Cursor) {
        var viewHolder = v.tag as ViewHolder?
        if (viewHolder == null) {
            viewHolder = ViewHolder(v)
        }

        val unknownText = LocalizationManager.getString(R.string.app_general_unknown)
        val note = cursor.getString("note")
        val customerFullName = NameFormatter.formatMaskedFullName(
            cursor.getString("firstName"),
            cursor.getString("lastName")
        )
        val employeeFullName = cursor.getString("employeeFullName")
        val createdDate = cursor.getLong("createdDate")
        val isAlert = cursor.getBool("isAlert")
        val isPosAlert = cursor.getBool("isPosAlert")
        val typeName = cursor.getString("typeName")
        // The column index is checked first, so a cursor without companyName falls back to an
        // empty string.
        val companyIndex = cursor.getColumnIndex("companyName")
        val companyName = if (companyIndex >= 0) cursor.getString(companyIndex) else ""
        val imagesPath = arrayOf(
            cursor.getString("imageUrl1"),
            cursor.getString("imageUrl2"),
            cursor.getString("imageUrl3")
        )

        // DateUtils flags: abbreviated date with year and time
        val createdDateText = if (createdDate != 0L)
            LocalizationManager.formatDate(Date(createdDate), 524373) else unknownText

        // A header with the customer's name opens each group. It appears on the first row and
        // wherever sectionId changes from the row above.
        if (isSectionHeaderNeeded(cursor.position)) {
            viewHolder.sectionHeaderTextView.visibility = View.VISIBLE
            viewHolder.sectionHeaderTextView.text = customerFullName
        } else {
            viewHolder.sectionHeaderTextView.visibility = View.GONE
        }

        viewHolder.dateTextView.text = createdDateText
        viewHolder.customerTextView.text = LocalizationManager.getString(
            R.string.app_general_for_format,
            typeName,
            customerFullName
        )
        // The "by" line combines the author and company name. The unknown text is used only when
        // the employee value is null.
        viewHolder.employeeTextView.text = employeeFullName?.let {
            LocalizationManager.getString(R.string.notes_by_format, it, companyName)
        } ?: unknownText
        viewHolder.notesTextView.text = note
        // Either alert flag shows the red stroke, the icon and the alert label. A note with no
        // flags hides all three.
        val warningVisibility = if (isAlert || isPosAlert) View.VISIBLE else View.GONE
        viewHolder.warningStroke.visibility = warningVisibility
        viewHolder.warningIcon.visibility = warningVisibility

        var alertsText = ""
        // Picks the label by flag combination: both flags give the combined booking and POS text,
        // and one flag gives its own text. With neither flag the text stays empty, and the label
        // is hidden anyway.
        alertsText = if (isAlert && isPosAlert)
            LocalizationManager.getString(R.string.note_alert_type_booking_pos) else if (isAlert)
            LocalizationManager.getString(R.string.note_alert_type_booking) else if (isPosAlert)
            LocalizationManager.getString(R.string.note_alert_type_pos) else alertsText
        viewHolder.alertsTextView.text = alertsText
        viewHolder.alertsTextView.visibility = warningVisibility
        // All thumbnails are hidden first, so a recycled row does not keep images from an earlier
        // note. setImagePicker then shows only the slots that have a URL.
        viewHolder.roundedCornersImageView1.visibility = View.GONE
        viewHolder.roundedCornersImageView2.visibility = View.GONE
        viewHolder.roundedCornersImageView3.visibility = View.GONE

        setImagePicker(viewHolder.roundedCornersImageView1, imagesPath[0])
        setImagePicker(viewHolder.roundedCornersImageView2, imagesPath[1])
        setImagePicker(viewHolder.roundedCornersImageView3, imagesPath[2])

        // Each thumbnail opens the viewer at its own slot in the full three-item array, so for
        // example tapping the second image opens at index 1.
        viewHolder.roundedCornersImageView1.setOnClickListener {
            showImageDialog(imagesPath, 0, customerFullName)
        }

        viewHolder.roundedCornersImageView2.setOnClickListener {
            showImageDialog(imagesPath, 1, customerFullName)
        }

        viewHolder.roundedCornersImageView3.setOnClickListener {
            showImageDialog(imagesPath, 2, customerFullName)
        }
    }

    /**
     * Moves the cursor to position and then to position - 1 to compare their sectionId values. For
     * sectionIds 7, 7, 9 this returns true, false, true. It returns false when the cursor is
     * missing or the position cannot be reached, and true for row 0 without reading the column.
     */
    private fun isSectionHeaderNeeded(position: Int): Boolean {
        val cursor = cursor

        return if (cursor != null && cursor.moveToPosition(position)) {
            if (position == 0)
                return true

            val sectionId = cursor.getLong(cursor.getColumnIndex("sectionId"))
            cursor.moveToPosition(position - 1)
            sectionId != cursor.getLong(cursor.getColumnIndex("sectionId"))
        } else {
            false
        }
    }

    /**
     * A null or empty URL returns early and leaves the view hidden. Otherwise the image is loaded
     * through the shared loader, shown, and given rounded corners.
     */
    private fun setImagePicker(picker: RoundedCornersImageView, stringUrl: String?) {
        if (stringUrl.isNullOrEmpty())
            return

        picker.setImageUrl(stringUrl, ImageLoadingManager.getImageLoader())
        picker.visibility = View.VISIBLE
        picker.setCornerRadius(5f)
    }

    /**
     * Passes the whole path array and the start index to the dialog, so the viewer can page
     * through all of the note's images, including empty slots.
     */
    fun showImageDialog(imagePathList: Array<String?>?, idx: Int, title: String?) {
        val viewImagesDialog = ViewImagesDialog()
        viewImagesDialog.setTitle(title)
        viewImagesDialog.setImages(imagePathList)
        viewImagesDialog.setImageIndex(idx)
        viewImagesDialog.show(fragmentManager, "IMAGE_VIEW_DIALOG")
    }

    /**
     * Compares the note's companyId with the session's current company, so notes written at
     * another store are treated as read-only here.
     */
    private fun noteFromAnotherStore(cursor: Cursor): Boolean {
        return UserSession.getInstance().currentCompanyId != cursor.getInt("companyId")
    }

    /**
     * The permission check may show a pincode dialog, so the cursor is fetched again inside the
     * success callback and checked for being closed before use. The note is loaded by its _id and
     * sent to onNoteSelected only if the load returns a model.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Check user permissions first and show the pincode dialog, if needed.
        PincodeDialog.runActionWithPermission(
            DBEmployee.getCurrentUser(),
            75,
            R.string.enter_managers_pincode_to_edit_notes,
            R.string.user_has_no_permissions_for_edit_notes,
            object : Callback<DBEmployee>() {
                override fun onSuccess(data: DBEmployee?) {
                    val cursor = cursor

                    if (cursor != null && !cursor.isClosed) {
                        cursor.moveToPosition(position)
                        if (noteFromAnotherStore(cursor)) {
                            ICAlertDialog.warning(LocalizationManager.getString(R.string.note_edit_from_another_store))
                        } else {
                            Model.load(
                                DBCustomerNote::class.java,
                                cursor.getLong(cursor.getColumnIndex("_id"))
                            )?.let { note ->
                                listener?.onNoteSelected(note)
                            }
                        }
                    }
                }
            },
            fragmentManager
        )
    }

    /**
     * Returns false when there is no open cursor, so the long press is not consumed. Otherwise it
     * saves the position and shows the standard edit and delete menu anchored on the row.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        val cursor = cursor
        if (cursor == null || cursor.isClosed) {
            return false
        }

        cursor.moveToPosition(position)
        mSelectedPosition = position

        val menu = PopupMenu(activity, view)
        activity.menuInflater.inflate(R.menu.standard_actions, menu.menu)
        menu.setOnMenuItemClickListener(this)
        menu.show()

        return true
    }

    /**
     * Moves the cursor back to the saved position, because the cursor may have moved since the
     * long press. Edit and delete are both blocked with a warning for notes from another store.
     * After a delete, onRefresh re-queries the list straight away instead of waiting for a
     * broadcast. Unknown menu items return false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val cursor = cursor
        if (cursor == null || cursor.isClosed) {
            return false
        }

        cursor.moveToPosition(mSelectedPosition)
        val note = Model.load(DBCustomerNote::class.java, cursor.getLong(
            cursor.getColumnIndex("_id")))

        when (item.itemId) {
            R.id.edit -> {
                if (noteFromAnotherStore(cursor)) {
                    ICAlertDialog.warning(LocalizationManager.getString(R.string.note_edit_from_another_store))
                    return true
                }
                listener?.onNoteEditSelected(note)
                return true
            }
            R.id.delete -> {
                if (noteFromAnotherStore(cursor)) {
                    ICAlertDialog.warning(LocalizationManager.getString(R.string.note_delete_from_another_store))
                    return true
                }
                listener?.onNoteDeleteSelected(note)
                onRefresh()
                return true
            }
        }

        return false
    }

    /**
     * Casts the base listener to this fragment's EventListener. A host that does not implement it
     * causes a ClassCastException here.
     */
    override fun getListener(): EventListener {
        return super.getListener() as EventListener
    }

    /**
     * Requests notes for the whole family by sending the parent's id when the customer has a
     * parent, and the customer's own id otherwise. The sync is skipped when skipDataRefresh is
     * true.
     */
    override fun requestRemoteDataIfNeeded() {
        if (skipDataRefresh()) return

        val scenario = ICSyncScenario.notesSyncScenario()
        val params = HashMap<String, Any?>()

        params["parentId"] = if (customer.hasParent())
            customer.parentCustomerId else customer.id
        scenario.addTask(SpecialGetTask(
            "customer/notes/family", params, DBCustomerNote::class.java))

        startRemoteDataSync(scenario)
    }

    /**
     * Callbacks for the host. They receive notes already loaded by _id after the store and
     * permission checks above have passed.
     */
    interface EventListener : ICFragment.EventListener {
        fun onNoteSelected(note: DBCustomerNote)
        fun onNoteEditSelected(note: DBCustomerNote)
        fun onNoteDeleteSelected(note: DBCustomerNote)
    }
}
