/*
 * Lists a partner's units in a ListView and drives a map and a detail dialog that the caller
 * supplies. The constructor looks up the dialog's views once and requests the fragment's map; when
 * it arrives, one marker per unit is added and indexed by a "lat,lng" key. Each row shows the unit
 * name, city and, when the user's location is known, its distance in km. Tapping a row fills the
 * dialog with that unit's address and phone, points the directions and call rows at it, focuses
 * its marker if the map is ready and shows the dialog.
 */
package br.org.fenmetor.oabconvenio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.to.TOLocalizacao;

import com.elmargomez.typer.Typer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;

public class OtherUnitAdapter extends ArrayAdapter<TOLocalizacao> {

    List<TOLocalizacao> list;
    Location _currentLocation;
    HashMap<String, Marker> markers;
    Dialog _dialog;
    TextView lblUnitNameDetail;
    TextView lblPhone;
    RelativeLayout rowDirections;
    RelativeLayout rowCall;
    GoogleMap _map;

    public OtherUnitAdapter(Context context, int resource, final List<TOLocalizacao> list, Location currentLocation
            , final Dialog detailDialog, SupportMapFragment mapFragment) {
        // The parent adapter receives no items; getItem and getCount are overridden to read
        // this.list instead.
        super(context, resource);

        this.list = list;
        this._currentLocation = currentLocation;
        this._dialog = detailDialog;

        // Found once here; every row tap rewrites these shared dialog views.
        lblUnitNameDetail = (TextView) detailDialog.findViewById(R.id.lblUnitDetail);
        lblPhone = (TextView) detailDialog.findViewById(R.id.lblPhoneDetail);
        rowDirections = (RelativeLayout) detailDialog.findViewById(R.id.rowDirectionsDetail);
        rowCall = (RelativeLayout) detailDialog.findViewById(R.id.rowCallDetail);

        if (lblUnitNameDetail != null)
            lblUnitNameDetail.setTypeface(Typer.set(getContext()).getFont("Roboto-Regular.ttf"));
        if (lblPhone != null)
            lblPhone.setTypeface(Typer.set(getContext()).getFont("Roboto-Regular.ttf"));

        // The map arrives asynchronously, so _map and markers stay null until then; the row click
        // checks _map before using either.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _map = googleMap;
                markers = new HashMap<>();
                for (TOLocalizacao loc : list) {
                    LatLng latLng = new LatLng(loc.Latitude, loc.Longitude);
                    // DescLoca may hold HTML, so it is reduced to plain text for the title. Two
                    // units with identical coordinates produce the same key, and the later marker
                    // replaces the earlier one in this index while both stay on the map.
                    markers.put(String.format("%s,%s", loc.Latitude, loc.Longitude), _map.addMarker(new MarkerOptions().position(latLng).title(Html.fromHtml(loc.DescLoca).toString())));
                }
            }
        });
    }

    @Override
    public TOLocalizacao getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused and only their text is rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.other_unit, null);
        }
        TextView lblUnitName = (TextView) convertView.findViewById(R.id.lblUnitName);
        lblUnitName.setTypeface(Typer.set(getContext()).getFont("Roboto-Medium.ttf"));

        final TOLocalizacao loc = list.get(position);
        // Built as HTML. Example: a unit 3.24 km away gives "Name<br/>City • 3.2km", rendered on
        // two lines.
        String units = loc.DescLoca;
        units += "<br/>";

        units += loc.NomeCidd;

        if (_currentLocation != null) {
            units += " \u2022 ";
            Location local = new Location("");
            local.setLatitude(loc.Latitude);
            local.setLongitude(loc.Longitude);
            Float distance = _currentLocation.distanceTo(local) / 1000;
            units += String.format("%.1fkm", distance);
        }

        lblUnitName.setText(Html.fromHtml(units));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog rows' listeners are replaced on each tap, so they always act on the
                // unit tapped last.
                rowDirections.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The coordinates serve as both the map centre and the query, so a viewer
                        // drops a pin there.
                        String uri = String.format("geo:%s,%s?q=%s,%s", loc.Latitude, loc.Longitude, loc.Latitude, loc.Longitude);
                        v.getContext().startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), "Abrir com"));
                    }
                });

                rowCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly, which Android only allows with the
                        // CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:+%s", loc.NumrTele)));
                        v.getContext().startActivity(Intent.createChooser(intent, "Concluir ação utilizando"));
                    }
                });


                Location local = new Location("");
                local.setLatitude(loc.Latitude);
                local.setLongitude(loc.Longitude);
                String unitText;
                if (_currentLocation != null) {
                    Float distance = _currentLocation.distanceTo(local) / 1000;
                    unitText = String.format("%s \u2022 %.1fkm<br/>%s<br/>%s<br/>%s", loc.DescLoca, distance, loc.BairLoca, loc.LogrLoca, loc.NomeCidd);
                } else {
                    unitText = String.format("%s<br/>%s<br/>%s<br/>%s", loc.DescLoca, loc.BairLoca, loc.LogrLoca, loc.NomeCidd);
                }


                lblUnitNameDetail.setText(Html.fromHtml(unitText));

                // The call row is hidden when the unit has no number, so the previous unit's
                // number is never left showing.
                if (loc.NumrTele != null && loc.NumrTele.length() > 0) {
                    lblPhone.setText(Helper.FormatStringAsPhoneNumber(loc.NumrTele));
                    rowCall.setVisibility(View.VISIBLE);
                } else {
                    rowCall.setVisibility(View.GONE);
                }

                LatLng latLng = new LatLng(loc.Latitude, loc.Longitude);

                // The lookup key must use the same "%s,%s" format used when the markers were
                // built. Before the map is ready there is nothing to focus.
                if (_map != null) {
                    markers.get(String.format("%s,%s", loc.Latitude, loc.Longitude)).showInfoWindow();
                    // Centres the camera on the unit at street-level zoom 14.
                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f));
                }

                _dialog.show();
            }
        });

        return convertView;
    }
}
