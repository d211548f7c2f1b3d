/*
 * Backs the category list with one row per TOCategoria, showing its name and a switch. Turning a
 * switch on adds that category to SelectedList, and turning it off removes it. SelectedList
 * therefore holds the current picks in the order they were switched on. getView sets each switch
 * from SelectedList because rows are recycled.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.to.TOCategoria;

import com.elmargomez.typer.Typer;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<TOCategoria> {

    List<TOCategoria> list;

    public List<TOCategoria> SelectedList;

    public CategoryAdapter(Context context, List<TOCategoria> list) {
        // The base adapter gets no resource and no items, because getCount, getItem and getView
        // all read the list field instead.
        super(context, 0);
        this.list = list;
        SelectedList = new ArrayList<TOCategoria>();
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return list != null ? list.size() : 0;
    }

    @Override
    public TOCategoria getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final TOCategoria o = list.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_filter_item, parent, false);
        }

        TextView lblCategory = (TextView) convertView.findViewById(R.id.lblCategory);
        Switch swInclude = (Switch) convertView.findViewById(R.id.swInclude);

        lblCategory.setTypeface(Typer.set(getContext()).getFont("Roboto-Regular.ttf"));
        lblCategory.setText(o.NomeCate);

        // A reused row shows this item's choice; the old listener is dropped first so that
        // setting it records nothing.
        swInclude.setOnCheckedChangeListener(null);
        swInclude.setChecked(SelectedList.contains(o));

        swInclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    SelectedList.add(o);
                else
                    SelectedList.remove(o);
            }
        });

        return convertView;
    }
}
