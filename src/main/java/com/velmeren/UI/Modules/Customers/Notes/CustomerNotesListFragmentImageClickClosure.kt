/*
 * Passes a note's image paths and its customer's name to the list fragment when clicked. The
 * clicked view and the cursor are never read, so the result depends only on values captured when
 * the listener was made.
 */
package com.velmeren.UI.Modules.Customers.Notes

import android.database.Cursor
import android.view.View

/**
 * Click listener that opens the image dialog for a note. Only the fragment, image paths and
 * customer name are read; the other captured fields are held but unused here.
 */
internal class CustomerNotesListFragmentImageClickClosure(
    private val fragment: CustomerNotesListFragment,
    private val cursor: Cursor,
    private val customerFullName: String,
    private val createdDateValue: String,
    private val typeName: String,
    private val employeeFullName: String,
    private val emptyPlaceHolder: String,
    private val companyName: String,
    private val note: String,
    private val isAlert: Boolean,
    private val isPosAlert: Boolean,
    private val imagesPath: Array<String?>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The literal 1 is passed straight through to showImageDialog unchanged.
        fragment.showImageDialog(
            imagesPath,
            1,
            customerFullName
        )
    }
}
