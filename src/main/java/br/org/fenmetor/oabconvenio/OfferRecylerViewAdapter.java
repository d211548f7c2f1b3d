/*
 * Feeds a RecyclerView with offer cards: a null entry in the list is drawn as a loading spinner
 * row and any other entry as an offer card. The favourite flag given at construction picks both
 * the card layout and the binder that fills it, and stays fixed for the adapter's life. Binding
 * wires taps on the card to the detail screen, the share button to a send chooser, and the star to
 * a server call that adds the offer to or removes it from the user's stored favourites. The
 * context is captured in onCreateViewHolder, so the helper methods depend on a holder having been
 * created first. Callers grow or shrink the shared list through addAll, add, remove and removeAll,
 * which also notify the view.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOOfertaImagem;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import com.elmargomez.typer.Typer;
import com.mikepenz.iconics.view.IconicsTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferRecylerViewAdapter extends
        RecyclerView.Adapter {

    /**
     * Taken from the parent in onCreateViewHolder because the constructor receives none; it is
     * null until the first holder is created, and every binder, click handler and image load uses
     * it.
     */
    private Context ctx;

    /**
     * Held by reference, not copied, so code that changes this list directly must notify the
     * adapter itself; a null element marks a loading row.
     */
    private List<TOOfferCard> list;

    /**
     * Selects offer_card_favorite_item and buildFavoriteRow when true, and stops showOffer from
     * passing the image id.
     */
    Boolean _isFavorite;
    /**
     * Set and cleared around the startActivity call in showOffer.
     */
    Boolean _inProccess;

    /**
     * Codes returned by getItemViewType: a non-null entry is VIEW_ITEM, a null entry VIEW_PROG.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    /**
     * Icon tokens that IconicsTextView renders as a filled and an outlined star.
     */
    final String iconStarOn = "{gmd-star}";
    final String iconStarOff = "{gmd-star-border}";

    final int starColorOn = Color.parseColor("#ffab00");
    final int starColorOff = Color.parseColor("#737373");

    /**
     * A null list makes getItemCount report zero, but addAll, add and remove need a non-null list.
     */
    public OfferRecylerViewAdapter(List<TOOfferCard> list, Boolean isFavorite) {
        this.list = list;
        _isFavorite = isFavorite;
        _inProccess = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        this.ctx = parent.getContext();

        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_ITEM, which here means VIEW_PROG, gets the progress layout.
        if (viewType == VIEW_ITEM) {
            if (_isFavorite) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_card_favorite_item, parent, false);
                vh = new OfferViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_card_item, parent, false);
                vh = new OfferViewHolder(v);
            }
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);

            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {

        // Progress rows carry no data; the spinner is only set to indeterminate.
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        } else {
            final TOOfferCard o = list.get(position);
            OfferViewHolder vh = (OfferViewHolder) holder;
            vh.currentItem = o;

            if (_isFavorite){
                buildFavoriteRow(o, vh);
            }
            else{
                buildDefaultRow(o, vh);
            }

        }
    }

    /**
     * The star is drawn filled unconditionally here, and tapping the cover, partner or category
     * opens the detail screen. Listeners are reassigned on every bind, so a recycled holder always
     * acts on the offer it currently shows.
     */
    void buildFavoriteRow(final TOOfferCard offer, final OfferViewHolder offerHolder){
        offerHolder.lblPartner.setTypeface(Typer.set(ctx).getFont("Roboto-Medium.ttf"));
        offerHolder.lblCategory.setTypeface(Typer.set(ctx).getFont("Roboto-Regular.ttf"));
        offerHolder.lblUnits.setTypeface(Typer.set(ctx).getFont("Roboto-Regular.ttf"));
        offerHolder.lblPartner.setText(offer.NomeParc);
        offerHolder.lblCategory.setText(offer.NomeCate);
        offerHolder.lblUnits.setText(getUnitstext(offer));
        changeStarState(offerHolder.btnFavorite, true);
        loadImage(offer.IdenOferImag, offerHolder.imgCover);

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOffer(offer);
            }
        };

        offerHolder.imgCover.setOnClickListener(itemClick);
        offerHolder.lblPartner.setOnClickListener(itemClick);
        offerHolder.lblCategory.setOnClickListener(itemClick);

        offerHolder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOffer(offer);
            }
        });
        offerHolder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite_Click(offer, view);
            }
        });
    }

    /**
     * The star state comes from the favourite ids saved in UserInfoResult and is drawn empty when
     * there is no stored user or no favourites list. Taps on the header row or the description
     * open the detail screen.
     */
    void buildDefaultRow(final TOOfferCard offer, final OfferViewHolder offerHolder){
        offerHolder.lblPartner.setTypeface(Typer.set(ctx).getFont("Roboto-Regular.ttf"));
        offerHolder.lblDesc.setTypeface(Typer.set(ctx).getFont("Roboto-Medium.ttf"));
        offerHolder.lblUnits.setTypeface(Typer.set(ctx).getFont("Roboto-Regular.ttf"));
        offerHolder.lblPartner.setText(offer.NomeParc);
        offerHolder.lblDesc.setText(offer.DescBrev);

        UserInfoResult userInfoResult = UserInfoResult.get(ctx);
        if (userInfoResult != null && userInfoResult.Favorites != null) {
            changeStarState(offerHolder.btnFavorite, userInfoResult.Favorites.contains(offer.IdenOfer));
        }
        else{
            changeStarState(offerHolder.btnFavorite, false);
        }

        offerHolder.lblUnits.setText(getUnitstext(offer));

        loadImage(offer.IdenOferImag, offerHolder.imgCover);

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOffer(offer);
            }
        };

        offerHolder.rowHead.setOnClickListener(itemClick);
        offerHolder.lblDesc.setOnClickListener(itemClick);

        offerHolder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOffer(offer);
            }
        });
        offerHolder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorite_Click(offer, view);
            }
        });
    }

    /**
     * Optimistic toggle. Example: stored favourites {5} and offer 5 tapped gives isFavorite false,
     * so the star empties at once and delUserOffer is sent. On success 5 is removed from the
     * stored list and saved; on an HTTP error or a network failure the star is turned back to
     * filled. Without a connection nothing happens.
     */
    void favorite_Click(final TOOfferCard offer, View view) {
        if (Helper.hasInternetConnection(ctx, true)) {
            final IconicsTextView btnFavorite = (IconicsTextView) view;
            UserInfoResult userInfoResult = UserInfoResult.get(ctx);

            // Holds the state after the tap, the inverse of current membership in the stored
            // favourites.
            Boolean isFavorite = false;
            if (userInfoResult != null && userInfoResult.Favorites != null) {
                isFavorite = !userInfoResult.Favorites.contains(offer.IdenOfer);
            }

            changeStarState(btnFavorite, isFavorite);

            ConvenioService service = CentralServiceHelper.createService(ctx, ConvenioService.class);
            Call<Void> call;
            if (isFavorite) {
                call = service.addUserOffer(offer.IdenOfer, userInfoResult.IdenUsur, userInfoResult.CPF, Helper.getPackageName());
            } else {
                call = service.delUserOffer(offer.IdenOfer, userInfoResult.IdenUsur, userInfoResult.CPF, Helper.getPackageName());
            }

            // Inside the callback, _isFavorite refers to this local copy, which shadows the
            // adapter field of the same name.
            final UserInfoResult _userInfoResult = userInfoResult;
            final Boolean _isFavorite = isFavorite;
            // Disabled until the call ends, so a second tap cannot send an overlapping request.
            btnFavorite.setEnabled(false);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Only a successful response changes the saved favourites, and saving them
                    // lets later buildDefaultRow binds show the new state.
                    if (response.isSuccessful()) {
                        if (_isFavorite) {
                            _userInfoResult.Favorites.add(offer.IdenOfer);
                        } else {
                            _userInfoResult.Favorites.remove(offer.IdenOfer);
                        }
                        _userInfoResult.save(ctx);
                    } else {
                        changeStarState(btnFavorite, !_isFavorite);
                    }
                    btnFavorite.setEnabled(true);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    changeStarState(btnFavorite, !_isFavorite);
                    btnFavorite.setEnabled(true);
                }
            });
        }
    }

    /**
     * The link has the form PORTAL_URL/interna/42/some-slug for offer id 42, and the subject is
     * "partner - short description".
     */
    void shareOffer(TOOfferCard offer) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s/interna/%s/%s", BuildConfig.PORTAL_URL, offer.IdenOfer,
                        offer.DescBrevFriendly));
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s - %s", offer.NomeParc, offer.DescBrev));
        ctx.startActivity(Intent.createChooser(intent, "Compartilhar com amigos"));
    }

    /**
     * Opens OfferDetailActivity_ with the offer id and partner name; the image id is added only
     * outside the favourites screen. The flag is cleared as soon as startActivity returns.
     */
    void showOffer(TOOfferCard offer) {
        if (Helper.hasInternetConnection(ctx, true) && !_inProccess) {
            _inProccess = true;
            Intent intent = new Intent(ctx, OfferDetailActivity_.class);
            intent.putExtra("IdenOfer", offer.IdenOfer);
            if (!_isFavorite) {
                intent.putExtra("IdenOferImag", offer.IdenOferImag);
            }
            intent.putExtra("Name", offer.NomeParc);
            ctx.startActivity(intent);
            _inProccess = false;
        }
    }

    /**
     * Each place's text coordinates are parsed into a Location, and its distance in km from the
     * user's saved location is collected; sorting ascending puts the nearest at index 0. Example:
     * places at 7.1, 2.34 and 4.0 km give "3 Unidades • 2.3km", and a nearest of 0.8 km gives "3
     * Unidades • <1km". Without a location only the place count is shown, and an offer with no
     * places gets an empty string.
     */
    String getUnitstext(TOOfferCard offer) {
        String text = "";
        List<Float> list = new ArrayList<Float>();
        Location location = UserInfoResult.getLocation(ctx);
        if (location != null) {
            for (TOOfferCard.Place place : offer.Places) {
                Location local = new Location("");
                // A coordinate string that is not a number makes Double.parseDouble throw
                // NumberFormatException.
                local.setLatitude(Double.parseDouble(place.Latitude));
                local.setLongitude(Double.parseDouble(place.Longitude));

                // distanceTo returns metres, so dividing by 1000 gives km.
                Float distance = location.distanceTo(local) / 1000;
                list.add(distance);
            }
        }

        Collections.sort(list, new Comparator<Float>() {
            @Override
            public int compare(Float o1, Float o2) {
                return o1.compareTo(o2);
            }
        });

        if (list.size() > 0) {
            float distance = list.get(0);
            // %.1f follows the default locale, so the decimal separator may be a comma.
            if (distance >= 1)
                text = String.format("%s Unidades \u2022 %skm",
                        list.size()
                        , String.format("%.1f", distance));
            else
                text = String.format("%s Unidades \u2022 <1km",
                        list.size());
        } else if (offer.Places.size() > 0) {
            text = String.format("%s Unidades", offer.Places.size());
        }

        return text;
    }

    /**
     * The view only shows the state; favorite_Click reads membership from UserInfoResult, not from
     * this icon.
     */
    void changeStarState(IconicsTextView btnFavorite, Boolean isFavorite) {
        if (isFavorite) {
            btnFavorite.setText(iconStarOn);
            btnFavorite.setTextColor(starColorOn);
        } else {
            btnFavorite.setText(iconStarOff);
            btnFavorite.setTextColor(starColorOff);
        }
    }

    /**
     * Picasso fetches the image asynchronously and fills the view when it arrives.
     */
    String loadImage(Integer idenOferImag, ImageView img) {
        String url = TOOfertaImagem.getImageUrl(idenOferImag);
        Picasso.with(ctx).load(url).into(img);
        return url;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list != null ? list.size() : 0;
    }

    /**
     * Only the appended range is notified. Example: with 10 items, adding 5 reports an insertion
     * at 10 with count 5.
     */
    public void addAll(List<TOOfferCard> list) {
        int positionStart = this.list.size();
        this.list.addAll(list);
        this.notifyItemRangeInserted(positionStart, this.list.size() - positionStart);
    }

    /**
     * Appending null adds a loading row at the end, since getItemViewType maps null to VIEW_PROG.
     */
    public void add(TOOfferCard oferta) {
        list.add(oferta);
        notifyItemInserted(list.size() - 1);
    }

    /**
     * The argument is a list index, not a geographic location.
     */
    public void remove(int location) {
        list.remove(location);
        notifyItemRemoved(location);
    }

    public void removeAll() {
        if (list != null) {
            // Size is read before the list is emptied in place so the range notification covers
            // every former row.
            int size = this.list.size();
            this.list.removeAll(this.list);
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return this.list.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        protected ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
        }
    }

    /**
     * Shared by both card layouts: buildFavoriteRow uses lblCategory, buildDefaultRow uses lblDesc
     * and rowHead, and both use the remaining fields.
     */
    public static class OfferViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imgCover;
        protected TextView lblPartner;
        protected TextView lblUnits;
        protected TextView btnShare;
        protected IconicsTextView btnFavorite;
        protected TextView lblDesc;
        protected TextView lblCategory;
        protected RelativeLayout rowHead;
        protected TOOfferCard currentItem;

        public OfferViewHolder(View v) {
            super(v);
            imgCover = (ImageView) v.findViewById(R.id.imgCover);
            lblPartner = (TextView) v.findViewById(R.id.lblPartner);
            lblUnits = (TextView) v.findViewById(R.id.lblUnits);
            btnShare = (TextView) v.findViewById(R.id.btnShare);
            btnFavorite = (IconicsTextView) v.findViewById(R.id.btnFavorite);
            lblDesc = (TextView) v.findViewById(R.id.lblDesc);
            rowHead = (RelativeLayout) v.findViewById(R.id.rowHead);
            lblCategory = (TextView) v.findViewById(R.id.lblCategory);

        }
    }
}
