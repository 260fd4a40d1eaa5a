/*
 * Lists the message templates from the database and reports the one the user taps. The base cursor
 * fragment runs the query from getCursorRequest and fills the list through the adapter made here,
 * using createItemView and bindView for each row. A tap moves the cursor to that row, reads its
 * _id, loads the full template model, and hands it to the listener as a DBMessageTemplates object.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class MessageTemplatesFragment extends CursorFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onTemplateSelected(DBMessageTemplates template);
    }

    private ListView listView;

    /**
     * Casts the listener stored in the base class, so any listener set on this fragment must
     * implement this interface or the cast throws.
     */
    @Override
    public MessageTemplatesFragment.EventListener getListener() {
        return (MessageTemplatesFragment.EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_templates_list, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(mOnItemClickListener);

        return view;
    }

    @Override
    protected CursorRequest getCursorRequest() {
        // Selects only templates whose isDeleted flag is 0, with no selection arguments, ordered
        // by displayOrder.
        return new CursorRequest(DBMessageTemplates.class,
                "isDeleted == 0",
                null,
                "displayOrder");
    }

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new TemplatesCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_message_templates_list, parent, false);
    }

    @Override
    protected void bindView(View itemView, Context context, Cursor cursor) {
        TextView templateTextView = (TextView) itemView.findViewById(R.id.template_text_view);

        // Each row shows only the templateName column of the current cursor row.
        String templateName = cursor.getString(cursor.getColumnIndex("templateName"));

        templateTextView.setText(templateName);
    }

    private class TemplatesCursorAdapter extends CursorFragment.CustomCursorAdapter {

        public TemplatesCursorAdapter(CursorFragment fragment, final Context context, Cursor c) {
            super(fragment, context, c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Rows alternate background colours by position: rows 0, 2, 4 get the light colour and
            // rows 1, 3, 5 the dark one.
            if (position % 2 == 0) {
                // getResources here resolves to the enclosing fragment, since the adapter is an
                // inner class.
                view.setBackgroundColor(getResources().getColor(R.color.ic_theme_colored_background_light_color));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.ic_theme_colored_background_dark_color));
            }

            return view;
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (getListener() == null) {
                return;
            }

            // If the cursor is missing or already closed the tap is ignored, since no row can be
            // read.
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return;
            }

            // The list position maps directly to the cursor row, so moving there gives the tapped
            // template's _id.
            c.moveToPosition(position);
            long templateId = c.getLong(c.getColumnIndex("_id"));
            // Loads the full model by id, so the listener gets every field of the template, not
            // just the columns shown in the row; if no model is found the tap is ignored.
            DBMessageTemplates template = Model.load(DBMessageTemplates.class, templateId);
            if (template == null) {
                return;
            }

            if (getListener() != null) {
                getListener().onTemplateSelected(template);
            }
        }
    };
}
