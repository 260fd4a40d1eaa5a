/*
 * Lets the user edit a customer note in a form that also holds up to three photos. Setting `note`,
 * or creating the view, runs modelToForm, which fills the form items and photo slots; formToModel
 * writes the edited values back and returns the note. Each photo slot's state lives in three
 * parallel arrays, indexed 0 to 2. Taking a photo passes through startPhotoPicker, then the camera
 * activity, then onActivityResult. If camera permission is missing, the launch is stored in
 * pendingRequestAction and replayed by the permission broadcast receiver.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.DB.Models.DBCustomerNoteType
import com.velmeren.DB.Models.DBEmployee
import com.velmeren.R
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Controls.FranposCamera
import com.velmeren.UI.Shared.Controls.PhotoPicker
import com.velmeren.UI.Shared.Forms.FormFragment
import com.velmeren.UI.Shared.Forms.OptionFormItem
import com.velmeren.UI.Shared.Forms.SwitchFormItem
import com.velmeren.UI.Shared.Forms.TextInputFormItem
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator
import com.velmeren.UI.Shared.Images.ViewImagesDialog
import com.velmeren.isskit.Helpers.AssetManager
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment
import java.io.IOException

class CustomerNoteEditFragment : FormFragment() {

    private lateinit var mCustomerItem: OptionFormItem
    private lateinit var mNoteTypeItem: OptionFormItem
    private lateinit var mEmployeeItem: OptionFormItem
    private lateinit var mNotesItem: TextInputFormItem
    private lateinit var mIsAlertItem: SwitchFormItem
    private lateinit var mIsPosAlertItem: SwitchFormItem

    /**
     * Deferred camera launch, set only when permission must first be requested. It clears itself
     * before running, so the receiver ignores any later grant broadcast.
     */
    private var pendingRequestAction: (() -> Unit)? = null
    /**
     * Family of the note's customer, filled by modelToForm. formToModel maps the chosen option
     * back to one of these by mobileId. While it is null, formToModel leaves note.customer
     * unchanged.
     */
    private var mCustomerFamily: List<DBCustomer>? = null

    /**
     * Slot i belongs to PickerId with id i+1. This array holds only bitmaps captured in this
     * session, never images loaded from the note's URLs.
     */
    private val mImagesList = arrayOfNulls<Bitmap>(3)
    /**
     * The URL or local path each slot shows, or null. The viewer dialog gets this array and
     * formToModel copies it into the note's imageUrl fields.
     */
    private val mImagesPath = arrayOfNulls<String>(3)
    /**
     * Set to true when a slot is cleared and to false when a new photo is taken; it stays null for
     * slots left untouched.
     */
    private val isImagesDelete = arrayOfNulls<Boolean>(3)

    /**
     * The setter refills the form, so the note may be set before the view exists. modelToForm
     * returns early then, and onViewCreated fills the form later.
     */
    var note: DBCustomerNote? = null
        set(value) {
            field = value
            modelToForm()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_note_edit, container, false).also {
            mCustomerItem = it.findViewById(R.id.customer_item)
            mNotesItem = it.findViewById(R.id.notes_form_item)
            mNoteTypeItem = it.findViewById(R.id.note_type_item)
            mEmployeeItem = it.findViewById(R.id.employee_item)
            mIsAlertItem = it.findViewById(R.id.alert_switch)
            mIsPosAlertItem = it.findViewById(R.id.pos_alert_switch)

            val btnImagePicker1: PhotoPicker = it.findViewById(R.id.photoPicker1)
            val btnImagePicker2: PhotoPicker = it.findViewById(R.id.photoPicker2)
            val btnImagePicker3: PhotoPicker = it.findViewById(R.id.photoPicker3)

            btnImagePicker1.startPhotoPickerButton.setTextSize(80f)
            btnImagePicker2.startPhotoPickerButton.setTextSize(80f)
            btnImagePicker3.startPhotoPickerButton.setTextSize(80f)

            // The note text, type and employee must be non-empty; the customer item has no
            // validator.
            mNotesItem.addValidator(NonEmptyStringValidator())
            mNoteTypeItem.addValidator(NonEmptyObjectValidator())
            mEmployeeItem.addValidator(NonEmptyObjectValidator())

            btnImagePicker1.startPhotoPickerButton.setOnClickListener { v: View? ->
                startPhotoPicker(
                    PickerId.Picker1
                )
            }

            btnImagePicker2.startPhotoPickerButton.setOnClickListener { v: View? ->
                startPhotoPicker(
                    PickerId.Picker2
                )
            }

            btnImagePicker3.startPhotoPickerButton.setOnClickListener { v: View? ->
                startPhotoPicker(
                    PickerId.Picker3
                )
            }

            btnImagePicker1.clearPhotoPickerButton.setOnClickListener { v: View? ->
                onPressDeleteButton(
                    PickerId.Picker1
                )
            }
            btnImagePicker2.clearPhotoPickerButton.setOnClickListener { v: View? ->
                onPressDeleteButton(
                    PickerId.Picker2
                )
            }
            btnImagePicker3.clearPhotoPickerButton.setOnClickListener { v: View? ->
                onPressDeleteButton(
                    PickerId.Picker3
                )
            }

            // Each thumbnail opens the viewer on the full path array at its own slot, so all
            // photos can be browsed from any one of them.
            btnImagePicker1.roundedCornersImageView.setOnClickListener { v: View? ->
                showImageDialog(
                    mImagesPath, 0
                )
            }

            btnImagePicker2.roundedCornersImageView.setOnClickListener { v: View? ->
                showImageDialog(
                    mImagesPath, 1
                )
            }

            btnImagePicker3.roundedCornersImageView.setOnClickListener { v: View? ->
                showImageDialog(
                    mImagesPath, 2
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        modelToForm()
    }

    /**
     * Fills nothing when there is no note, no view, or the note has no customer. Option lists are
     * set before the values, and the customer value is matched through CustomerOptionModel
     * equality on mobileId.
     */
    private fun modelToForm() {
        val note: DBCustomerNote = note ?: return
        if (view == null) return
        val customer = note.customer
        if (customer != null) {
            mCustomerFamily = customer.getFamilyMembers(false)
            mCustomerItem.setOptionsModels(mCustomerFamily?.map { CustomerOptionModel(it) })

            mNoteTypeItem.setOptionsModels(DBCustomerNoteType.getNoteTypes())
            mEmployeeItem.setOptionsModels(DBEmployee.getAllEmployees())

            mCustomerItem.value = CustomerOptionModel(customer)
            mNotesItem.value = note.note

            mNoteTypeItem.value = note.type
            mEmployeeItem.value = note.employee

            mIsAlertItem.value = note.isAlert
            mIsPosAlertItem.value = note.isPosAlert

            // The POS alert switch is hidden for customers that have a parent.
            mIsPosAlertItem.visibility =
                if (customer.hasParent()) View.GONE else View.VISIBLE

            // The employee field is read-only when the note's employee is a service provider. A
            // null employee leaves it editable.
            mEmployeeItem.setReadOnly(note.employee?.isServiceProvider ?: false)
            // The paths are copied before any picker is shown, so the viewer sees the note's
            // existing images.
            mImagesPath[0] = note.imageUrl1
            mImagesPath[1] = note.imageUrl2
            mImagesPath[2] = note.imageUrl3
            if (note.imageUrl1 != null) {
                val v1: PhotoPicker = requireView().findViewById(R.id.photoPicker1)
                setImagePicker(v1, note.imageUrl1!!)
            }
            if (note.imageUrl2 != null) {
                val v2: PhotoPicker = requireView().findViewById(R.id.photoPicker2)
                setImagePicker(v2, note.imageUrl2!!)
            }
            if (note.imageUrl3 != null) {
                val v3: PhotoPicker = requireView().findViewById(R.id.photoPicker3)
                setImagePicker(v3, note.imageUrl3!!)
            }
        }
    }

    /**
     * Returns null without a note. The casts below throw if an item holds null or an unexpected
     * type, so the form's validation must pass before this is called.
     */
    fun formToModel(): DBCustomerNote? {
        val note: DBCustomerNote = note ?: return null
        val customerModel = mCustomerItem.value as CustomerOptionModel
        mCustomerFamily?.let { customerFamily ->
            note.customer = customerFamily.first(predicate = { it.mobileId == customerModel.mobileId })
        }
        val customerEmployee = mEmployeeItem.value as DBEmployee
        note.employeeId = customerEmployee.id
        note.by = customerEmployee.email
        note.note = mNotesItem.value
        note.type = mNoteTypeItem.value as DBCustomerNoteType
        note.setIsAlert(mIsAlertItem.value)
        note.setIsPosAlert(mIsPosAlertItem.value)
        // For each slot, a cleared photo sends the "delete" marker and a new photo sends its
        // Base64 bitmap. An untouched slot keeps whatever image data the note already had. For
        // example, clearing slot 2 and then taking a new photo resets its delete flag to false, so
        // slot 2 sends the Base64 of the new photo.
        if (isImagesDelete[0] == true) note.imageData1 = "delete" else mImagesList[0]?.let {
            note.imageData1 = AssetManager.toBase64(it)
        }
        if (isImagesDelete[1] == true) note.imageData2 = "delete" else mImagesList[1]?.let {
            note.imageData2 = AssetManager.toBase64(it)
        }
        if (isImagesDelete[2] == true) note.imageData3 = "delete" else mImagesList[2]?.let {
            note.imageData3 = AssetManager.toBase64(it)
        }
        note.imageUrl1 = mImagesPath[0]
        note.imageUrl2 = mImagesPath[1]
        note.imageUrl3 = mImagesPath[2]
        note.markAsUpdated()
        return note
    }

    override fun willMoveToParent(parent: NavigationFragment?) {
        super.willMoveToParent(parent)
        // A null parent means the fragment is being removed, so the keyboard is hidden.
        if (parent == null) {
            hideKeyboard()
        }
    }

    /**
     * The ids 1 to 3 double as activity request codes; the slot index is id − 1.
     */
    enum class PickerId(val id: Int) {
        Picker1(1), Picker2(2), Picker3(3);

        companion object {
            /**
             * Returns null for codes that are not picker ids, so onActivityResult ignores results
             * meant for other requests.
             */
            fun getById(id: Int): PickerId? {
                for (q in values()) {
                    if (q.id == id) return q
                }
                return null
            }
        }
    }

    @Deprecated("Deprecated in Java")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is checked before the result code, so results for other requests return
        // here whatever their status.
        val index: PickerId = PickerId.getById(requestCode) ?: return
        if (resultCode != Activity.RESULT_OK) return

        // If resizing fails (an I/O error is logged, an unreadable photo gives no bitmap) the slot
        // is left as it was.
        var imageBitmap: Bitmap? = null
        try {
            imageBitmap = PhotoPicker.getResizeBitmapWithDate() ?: return
        } catch (e: IOException) {
            LogManager.log(e)
            return
        }
        val path = "file://" + PhotoPicker.getPhotoPath()

        // Each branch shows the photo, keeps the bitmap for upload and the path for the viewer,
        // and cancels any earlier clear of that slot.
        when (index) {
            PickerId.Picker1 -> {
                val pickerPhoto1 = requireView().findViewById<PhotoPicker>(R.id.photoPicker1)
                setImagePicker(pickerPhoto1, path)
                mImagesList[0] = imageBitmap
                mImagesPath[0] = path
                isImagesDelete[0] = false
            }
            PickerId.Picker2 -> {
                val pickerPhoto2 = requireView().findViewById<PhotoPicker>(R.id.photoPicker2)
                setImagePicker(pickerPhoto2, path)
                mImagesList[1] = imageBitmap
                mImagesPath[1] = path
                isImagesDelete[1] = false
            }
            PickerId.Picker3 -> {
                val pickerPhoto3 = requireView().findViewById<PhotoPicker>(R.id.photoPicker3)
                setImagePicker(pickerPhoto3, path)
                mImagesList[2] = imageBitmap
                mImagesPath[2] = path
                isImagesDelete[2] = false
            }
        }
    }

    /**
     * Maps the picker id to its view and its array index (id − 1).
     */
    private fun onPressDeleteButton(idPhoto: PickerId) {
        when (idPhoto) {
            PickerId.Picker1 -> {
                val pickerPhoto1 = requireView().findViewById<PhotoPicker>(R.id.photoPicker1)
                clearImagePicker(pickerPhoto1, 0)
            }
            PickerId.Picker2 -> {
                val pickerPhoto2 = requireView().findViewById<PhotoPicker>(R.id.photoPicker2)
                clearImagePicker(pickerPhoto2, 1)
            }
            PickerId.Picker3 -> {
                val pickerPhoto3 = requireView().findViewById<PhotoPicker>(R.id.photoPicker3)
                clearImagePicker(pickerPhoto3, 2)
            }
        }
    }

    /**
     * If no camera is available, only a toast is shown. With permission, the camera launches at
     * once using the picker id as request code. Without permission, the launch is stored and
     * permission is requested, and the grant arrives through permissionGrantedReceiver.
     */
    private fun startPhotoPicker(pickerId: PickerId) {
        if (!FranposCamera.isAvailable(activity)) {
            ICAlertDialog.toastMessage(R.string.camera_not_available)
            return
        }
        val intentPhotoPicker: Intent? = PhotoPicker.getIntentPhotoPicker()
        if (FranposCamera.hasCameraPermission(activity)) {
            try {
                startActivityForResult(intentPhotoPicker, pickerId.id)
            } catch (e: ActivityNotFoundException) {
                // A missing camera activity is only printed, and the slot stays unchanged.
                e.printStackTrace()
            }
        } else {
            // The closure captures this intent and picker id, so the later launch targets the same
            // slot.
            pendingRequestAction = {
                pendingRequestAction = null
                startActivityForResult(intentPhotoPicker, pickerId.id)
            }
            FranposCamera.requestCameraPermission(activity)
        }
    }

    /**
     * Switches a slot to display mode: the image is shown, the start button hidden and the clear
     * button shown.
     */
    private fun setImagePicker(pickerPhoto: PhotoPicker, stringUrl: String) {
        pickerPhoto.roundedCornersImageView.setImageUrl(
            stringUrl,
            ImageLoadingManager.getImageLoader()
        )
        pickerPhoto.roundedCornersImageView.visibility = View.VISIBLE
        pickerPhoto.startPhotoPickerButton.visibility = View.GONE
        pickerPhoto.clearPhotoPickerButton.visibility = View.VISIBLE
    }

    private fun showImageDialog(imagePathList: Array<String?>, idx: Int) {
        val dialog = ViewImagesDialog()
        // The title is the selected option's toString, which is the customer's full name. The `!!`
        // below throws when the fragment has no fragment manager.
        dialog.title = mCustomerItem.value.toString()
        dialog.setImages(imagePathList)
        dialog.imageIndex = idx
        dialog.show(fragmentManager!!, "IMAGE_VIEW_DIALOG")
    }

    /**
     * Resets one slot's state and returns it to its empty look; the image view is only hidden, not
     * emptied.
     */
    private fun clearImagePicker(pickerPhoto: PhotoPicker, idx: Int) {
        mImagesList[idx] = null
        mImagesPath[idx] = null
        isImagesDelete[idx] = true
        pickerPhoto.roundedCornersImageView.visibility = View.GONE
        pickerPhoto.startPhotoPickerButton.visibility = View.VISIBLE
        pickerPhoto.clearPhotoPickerButton.visibility = View.GONE
    }

    /**
     * Registers or unregisters the permission receiver, depending on isObserving.
     */
    override fun observeBroadcasts(isObserving: Boolean) {
        BroadcastManager.observeStickyBroadcast(
            isObserving, "RUNTIME_PERMISSION_GRANTED",
            permissionGrantedReceiver
        )
    }

    /**
     * Option wrapper whose equality and hash use only mobileId, so a fresh wrapper selects the
     * matching option. Construction throws if the customer has no mobileId, and a null name shows
     * as empty text.
     */
    private class CustomerOptionModel(customer: DBCustomer) {
        val fullName: String = customer.fullName ?: ""
        val mobileId: Long = customer.mobileId!!

        override fun toString(): String {
            return fullName
        }

        override fun equals(other: Any?): Boolean {
            if (other is CustomerOptionModel) {
                return this.mobileId == other.mobileId
            }
            // Any other type falls back to identity equality.
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return mobileId.hashCode()
        }
    }

    private val permissionGrantedReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            // Acts only while the view is shown and a camera launch is pending.
            if (view == null || !isVisible || pendingRequestAction == null) return
            // A null intent returns. A missing request id reads as 0 and matches no branch.
            when (intent?.getIntExtra(
                "EXTRA_RUNTIME_PERMISSION_REQUEST_ID",
                0
            ) ?: return) {
                144 -> {
                    // The sticky broadcast is cleared before acting on it.
                    BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED")
                    val grantResults = intent?.getIntArrayExtra(
                        "EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS"
                    ) ?: intArrayOf()
                    // One granted entry is enough to launch the camera; an empty or absent results
                    // array leads to the denial toast.
                    if (!grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                        ICAlertDialog.toastMessage(R.string.camera_permission_not_granted)
                    } else {
                        pendingRequestAction?.invoke()
                    }
                }
            }
        }
    }
}
