/*
 * Lets the user pick categories in a dialog and then opens the filtered results screen.
 * onCreateView wires the buttons and calls loadData. On a background thread, loadData takes the
 * category list from CacheHelper or, on a cache miss, fetches it from the service and caches it.
 * Either path ends in loadAdapter on the UI thread, which fills the list and swaps the spinner for
 * the body. The filter button sends the adapter's selected categories as JSON in the "categories"
 * extra to FilterResultsActivity_ and then calls the listener given to setOnClickListener.
 */
package br.org.fenmetor.oabconvenio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOCategoria;

import com.google.gson.Gson;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EFragment
public class CategoriesFilterDialog extends DialogFragment{

    View body;
    ProgressBar progress;
    ListView lvCategories;
    /**
     * Null until loadAdapter runs; its SelectedList holds the categories whose switches are on.
     */
    CategoryAdapter adapter;

    /**
     * Optional; it runs only after the results screen has been started, and when null nothing more
     * happens.
     */
    View.OnClickListener listener;

    void setOnClickListener(View.OnClickListener l) {
        listener = l;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before super.onCreateDialog builds the dialog, so the light alert theme
        // applies to it.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.categories_filter, container, false);
        getDialog().setTitle("Categorias");
        setCancelable(true);

        lvCategories = (ListView)v.findViewById(R.id.lvCategories);
        progress = (ProgressBar)v.findViewById(R.id.progress);
        body = v.findViewById(R.id.body);

        Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
        Button btnMakeFilter = (Button) v.findViewById(R.id.btnMakeFilter);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnMakeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected the user gets a toast and the dialog stays open.
                if (adapter.SelectedList.size() > 0) {
                    Intent intent = new Intent(getContext(), FilterResultsActivity_.class);
                    // The selection travels as a JSON string, which FilterResultsActivity parses
                    // back into a TOCategoria list.
                    intent.putExtra("categories", new Gson().toJson(adapter.SelectedList));
                    getContext().startActivity(intent);
                    if (listener != null) {
                        listener.onClick(view);
                    }
                }
                else {
                    Toast.makeText(getContext(), "Nenhuma categoria selecionada!", Toast.LENGTH_LONG).show();
                }
            }
        });
        loadData();

        return v;
    }

    @Background
    void loadData() {
        // Kept for the reply, which may come after the dialog has closed.
        final Context context = getContext();
        List<TOCategoria> categories = CacheHelper.getCategoriesList(getContext());
        // An empty cached list counts as a miss, so the service is asked again.
        if (categories != null && categories.size() > 0) {
            loadAdapter(categories);
        }
        else {
            ConvenioService service = CentralServiceHelper.createService(getContext(), ConvenioService.class);
            Call<List<TOCategoria>> call = service.listCategoriesUsed();
            // enqueue returns at once and the callback runs later, so this method finishes before
            // the reply arrives.
            call.enqueue(new Callback<List<TOCategoria>>() {
                @Override
                public void onResponse(Call<List<TOCategoria>> call, Response<List<TOCategoria>> response) {
                    if (response.isSuccessful())  {
                        // Only a successful reply is cached, and the same body is then shown.
                        CacheHelper.saveCategoriesList(context, response.body());
                        loadAdapter(response.body());
                    }
                    else {
                        // A server error, like a network failure below, closes the dialog without
                        // any message.
                        dismiss();
                    }
                }

                @Override
                public void onFailure(Call<List<TOCategoria>> call, Throwable t) {
                    dismiss();
                }
            });
        }
    }

    @UiThread
    void loadAdapter(List<TOCategoria> categories) {
        // A closed dialog has no context and no list to fill.
        if (getContext() == null)
            return;

        adapter = new CategoryAdapter(getContext(), categories);
        lvCategories.setAdapter(adapter);
        progress.setVisibility(View.GONE);
        body.setVisibility(View.VISIBLE);
        Helper.setListViewHeightBasedOnItems(lvCategories);
    }
}
