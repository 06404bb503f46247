/*
 * Shows the choices of an ItemProvider in a ListView inside a full-screen layout, with the list
 * pinned where getListGravity() says. The adapter reads count, text and selected state from the
 * provider on every draw, so setAdapter must be called before the list is shown. A row tap sets
 * chosen, reports the index and dismisses. Any other dismissal, such as a background tap or Back,
 * reaches onDismiss with chosen still false and calls onCancel.
 */
package com.obvizo.obvizo.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.obvizo.R;

/**
 * A list of choices given by an ItemProvider; a tap chooses one and closes the list, a tap beside it or
 * Back cancels.
 */
public class BaseListDialogFragment extends BaseDialogFragment {

    /**
     * Supplies the rows and receives the outcome; indexes run from 0 to getCount() - 1.
     */
    public interface ItemProvider {
        int getCount();

        CharSequence getText(int i);

        void onClick(int i);

        boolean isSelected(int i);

        void onCancel();
    }

    ItemProvider provider;
    View listLayout;
    /**
     * Set only by a row tap and never reset; onDismiss reads it to tell a pick from a cancel.
     */
    boolean chosen;

    public void setAdapter(ItemProvider provider) {
        this.provider = provider;
    }

    /** Where the list stands on the screen (FrameLayout gravity). */
    protected int getListGravity() {
        return Gravity.BOTTOM;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base_list, container, false);
        listLayout = view.findViewById(R.id.rlList);
        ((FrameLayout.LayoutParams) listLayout.getLayoutParams()).gravity = getListGravity();
        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        ListView listView = view.findViewById(R.id.lvList);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // With no provider the list has zero rows, so the other adapter methods never run
                // and can call the provider without a check.
                return provider == null ? 0 : provider.getCount();
            }

            @Override
            public Object getItem(int i) {
                return provider.getText(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_base_list, parent, false);
                TextView text = (TextView) convertView;
                text.setText(provider.getText(i));
                // setSelected marks the provider's current choice on the row view.
                text.setSelected(provider.isSelected(i));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // Set before onClick and the dismiss, so the dismissal that follows is not
                // reported as a cancel.
                chosen = true;
                provider.onClick(i);
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way of closing; chosen decides whether onCancel is called.
        if (!chosen && provider != null)
            provider.onCancel();
    }
}
