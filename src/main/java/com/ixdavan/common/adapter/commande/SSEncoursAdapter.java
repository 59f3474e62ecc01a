/*
 * Binds a list of order JSON objects to list rows that show an order number, a paid total and a
 * horizontal strip of product cards. getView inflates or recycles a row and passes it to
 * initializeViews. If the order already holds a non-empty "detail" array, initializeViews draws it
 * at once; otherwise it starts a LoadProduitsTask. That task fetches the order through
 * SSWebServices, enriches each line from the SSCarteDAO catalogue, and writes the result back into
 * the same JSONObject the list holds, so a later bind can draw from it directly.
 */
package com.ixdavan.common.adapter.commande;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.commande.SSProduitView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSEncoursAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater layoutInflater;
	/**
	 * Held by reference, not copied: getCount and getItem read it live, and LoadProduitsTask
	 * writes fetched details into its elements.
	 */
	private final List<JSONObject> commandes;

	/**
	 * May stay null, in which case taps on a row do nothing.
	 */
	private OnEncoursAdapterListener onEncoursAdapterListener;

	public interface OnEncoursAdapterListener {
		void selectCommande(SSEncoursAdapter adapter, JSONObject commande);
		void selectProduit(SSEncoursAdapter adapter, SSProduit produit);
	}

	public void setOnEncoursAdapterListener(OnEncoursAdapterListener onEncoursAdapterListener) {
		this.onEncoursAdapterListener = onEncoursAdapterListener;
	}

	public SSEncoursAdapter(Context context, List<JSONObject> commandes) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.commandes = commandes;
	}

	@Override
	public int getCount() {
		return this.commandes.size();
	}

	@Override
	public JSONObject getItem(int i) {
		return this.commandes.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position itself, so ids shift if the list is reordered or shrinks.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		// Inflating with attachToRoot false leaves adding the row to the list. The ViewHolder kept
		// in the tag lets recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = this.layoutInflater.inflate(R.layout.adapter_encours, viewGroup,false);
			convertView.setTag(new ViewHolder(convertView));
		}

		initializeViews(getItem(position), (ViewHolder) convertView.getTag(), position);

		return convertView;

	}

	private void initializeViews(final JSONObject commande, final ViewHolder holder, final int position) {

		final View.OnClickListener onClickListener = view -> {

			if (onEncoursAdapterListener != null) {

				final int position1 = (int) view.getTag();
				final JSONObject commande1 = SSEncoursAdapter.this.commandes.get(position1);

				onEncoursAdapterListener.selectCommande(SSEncoursAdapter.this, commande1);

			}

		};

		holder.encoursLayout.setTag(position);
		holder.encoursLayout.setOnClickListener(onClickListener);

		// numero

		final String idOrder = SSJSONUtils.getStringValue(commande, "id_order");

		// The {{0}} placeholder in the resource text is replaced by the order id, and the whole
		// string is uppercased before it is underlined.
		final String numeroString = this.context.getResources().getString(R.string.commande_n_x).replace("{{0}}", idOrder).toUpperCase();
		final SpannableString numeroSpannableString = new SpannableString(numeroString);
		numeroSpannableString.setSpan(new UnderlineSpan(), 0, numeroSpannableString.length() , 0);
		holder.encoursNumeroTextView.setText(numeroSpannableString);

		// total

		final String totalTitleString = this.context.getString(R.string.total) + " : ";
		holder.encoursTotalTitleTextView.setText(totalTitleString);

		// An empty total_paid_real falls back to total_paid.
		String total = SSJSONUtils.getStringValue(commande, "total_paid_real");

		if (total.length() == 0) {
			total = SSJSONUtils.getStringValue(commande, "total_paid");
		}

		if (total.length() > 0) {

			// Text that is not a number, such as "abc", makes parseDouble throw, so the total is
			// blanked instead of showing raw text.
			try {
				final String montant = SSFormatters.prix(Double.parseDouble(total));
				holder.encoursTotalTextView.setText(montant);
			} catch (Exception e) {
				holder.encoursTotalTextView.setText("");
			}

		} else {
			holder.encoursTotalTextView.setText("");
		}

		// produit

		holder.encoursProduitsLayout.setOnClickListener(onClickListener);
		// LoadProduitsTask.onPostExecute compares its own position with this tag to detect that
		// the row was recycled. removeAllViews drops the cards left from the order this row showed
		// before.
		holder.encoursProduitsLayout.setTag(position);
		holder.encoursProduitsLayout.removeAllViews();

		final JSONArray details = SSJSONUtils.getJSONArray(commande, "detail");

		// An order whose detail array is empty, including one the task filled with no lines,
		// starts a new fetch on each bind.
		if (details != null && details.length() > 0) {

			loadProducts(details, holder.encoursScrollView, holder.encoursProduitsLayout);
			holder.encoursLoader.setVisibility(View.GONE);

		} else {

			holder.encoursLoader.setVisibility(View.VISIBLE);

			final LoadProduitsTask loadProduitsTask = new LoadProduitsTask();

			loadProduitsTask.setCommande(commande);
			loadProduitsTask.setIdOrderParam(idOrder);
			loadProduitsTask.setPosition(position);
			loadProduitsTask.setScrollView(holder.encoursScrollView);
			loadProduitsTask.setEncoursTotalTextView(holder.encoursTotalTextView);
			loadProduitsTask.setProduitsLayout(holder.encoursProduitsLayout);
			loadProduitsTask.setEncoursLoader(holder.encoursLoader);
			// The task keeps this holder's views, which may be rebound to another position before
			// it finishes.
			loadProduitsTask.startTask();

		}

	}

	/**
	 * The work is posted to the layout's queue. The context must be an Activity for the display
	 * lookup; any failure, including that cast, is caught and logged. The width used is the full
	 * display width in pixels, not the row width.
	 */
	private void loadProducts(final JSONArray products, final HorizontalScrollView scrollView, final LinearLayout produitsLayout ) {

		produitsLayout.post(() -> {

			try {

				// Clearing inside the posted block matters because two loads queued for one
				// layout, from a bind and from a task, would otherwise stack their cards.
				produitsLayout.removeAllViews();

				final Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
				final Point size = new Point();
				display.getSize(size);
				final int width = size.x;

				for (int i = 0 ; i <= products.length() - 1 ; i++) {

					final JSONObject produit = products.getJSONObject(i);

					if (produit != null) {

						final SSProduitView produitView = new SSProduitView(this.context);

						final LinearLayout.LayoutParams produitViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(this.context, 200), LinearLayout.LayoutParams.MATCH_PARENT);
						// Each card is 200dp wide. With one product, the left margin (width −
						// 200dp)/2 centres it in the display width. For example, 1080 px wide at
						// density 3 gives (1080 − 600)/2 = 240. With two products, the last card
						// gets that same gap as its right margin. With three or more products,
						// there are no margins.
						produitViewLayoutParams.setMargins(products.length() == 1 ? (width - SSUtils.getValueInDP(this.context, 200)) / 2 : 0,
								0,
								(products.length() == 2 && i == products.length() - 1) ? (width - SSUtils.getValueInDP(this.context, 200)) / 2 : 0,
								0);
						produitView.setLayoutParams(produitViewLayoutParams);
						produitView.setTag(produit);
						produitView.setImageHeight(SSUtils.getValueInDP(this.context, 160));
						produitView.setImageMarginTop(SSUtils.getValueInDP(this.context, 35));
						produitView.setQuantiteMarginTop(SSUtils.getValueInDP(this.context, 30));
						produitView.showMacaron(true);
						produitView.loadProduit(produit);
						produitsLayout.addView(produitView);

					}

				}

				// A second post runs after the new cards are laid out. HorizontalScrollView clamps
				// scrollTo to its child's measured width, so scrolling earlier would stay at 0.
				produitsLayout.post(() -> {

					if (products.length() >= 2) {

						// The offset is the same (width − 200dp)/2, 240 px in the example above,
						// for every count of two or more.
						scrollView.scrollTo((width - SSUtils.getValueInDP(this.context, 200)) / 2, 0);

					}

				});

			} catch (Exception e) {

				SSUtils.log("SSEncoursAdapter", "Error loadProducts : " + e.getMessage());

			}

		});

	}

	/**
	 * Caches the row's child views once per inflated row.
	 */
	protected static class ViewHolder {

		private final LinearLayout encoursLayout;
		private final TextView encoursNumeroTextView;
		private final TextView encoursTotalTitleTextView;
		private final TextView encoursTotalTextView;
		private final HorizontalScrollView encoursScrollView;
		private final LinearLayout encoursProduitsLayout;
		private final ProgressBar encoursLoader;

		public ViewHolder(View view) {
			this.encoursLayout = view.findViewById(R.id.encoursLayout);
			this.encoursNumeroTextView = view.findViewById(R.id.encoursNumeroTextView);
			this.encoursTotalTitleTextView = view.findViewById(R.id.encoursTotalTitleTextView);
			this.encoursTotalTextView = view.findViewById(R.id.encoursTotalTextView);
			this.encoursScrollView = view.findViewById(R.id.encoursScrollView);
			this.encoursProduitsLayout = view.findViewById(R.id.encoursProduitsLayout);
			this.encoursLoader = view.findViewById(R.id.encoursLoader);
		}

	}

	/**
	 * Inner class, so it uses the adapter's context and calls loadProducts. Every setter must run
	 * before startTask, because onPostExecute uses produitsLayout, encoursTotalTextView and
	 * encoursLoader without null checks.
	 */
	private class LoadProduitsTask extends SSAsyncTask {

		private String idOrderParam;
		private JSONObject commande;
		private int position;
		private HorizontalScrollView scrollView;
		private TextView encoursTotalTextView;
		private LinearLayout produitsLayout;
		private ProgressBar encoursLoader;
		/**
		 * Stays null unless an order with a non-empty id_order came back; onPostExecute then
		 * leaves the shown total untouched.
		 */
		private String totalPaid;
		/**
		 * Stays null when no detail array was read; the order is then left unchanged and only the
		 * loader is hidden.
		 */
		private JSONArray products;
		private int totalPieces;

		private void setCommande(JSONObject commande) {
			this.commande = commande;
		}

		private void setIdOrderParam(String idOrderParam) {
			this.idOrderParam = idOrderParam;
		}

		private void setPosition(int position) {
			this.position = position;
		}

		private void setScrollView(HorizontalScrollView scrollView) {
			this.scrollView = scrollView;
		}

		public void setEncoursTotalTextView(TextView encoursTotalTextView) {
			this.encoursTotalTextView = encoursTotalTextView;
		}

		private void setProduitsLayout (LinearLayout produitsLayout) {
			this.produitsLayout = produitsLayout;
		}

		private void setEncoursLoader (ProgressBar encoursLoader) {
			this.encoursLoader = encoursLoader;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				final JSONObject order = SSWebServices.order(SSEncoursAdapter.this.context, this.idOrderParam);

				if (order != null) {

					String idOrder = SSJSONUtils.getStringValue(order, "id_order");

					// An order with an empty id_order is treated as not found, and nothing is set.
					if (idOrder != null && idOrder.length() > 0) {

						this.totalPaid = SSJSONUtils.getStringValue(order, "total_paid_real");

						if (this.totalPaid.length() == 0) {
							this.totalPaid = SSJSONUtils.getStringValue(order, "total_paid");
						}

						JSONArray details = SSJSONUtils.getJSONArray(order, "detail");

						if (details != null) {

							// The first pass gathers every product id so the catalogue is queried
							// once for all lines.
							final JSONArray idsProduit = new JSONArray();
							JSONObject detail;
							String idProduct;

							for (int i = 0 ; i < details.length() ; i++) {

								detail = details.getJSONObject(i);

								idProduct = SSJSONUtils.getStringValue(detail, "id_product");

								if (idProduct.length() > 0) {
									idsProduit.put(idProduct);
								}

							}


							this.products = new JSONArray();
							this.totalPieces = 0;

							// The map is keyed by the id_product string; lines without a match
							// take the else branch below.
							final HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(SSEncoursAdapter.this.context, idsProduit);
							SSProduit produit;
							String quantity;

							JSONArray types;
							String idPicture;

							for (int i = 0 ; i < details.length() ; i++) {

								detail = details.getJSONObject(i);

								idProduct = SSJSONUtils.getStringValue(detail, "id_product");
								produit = produits.get(idProduct);

								if (produit != null) {

									// Matched lines get their name, list picture URL and macaron
									// name from the catalogue, written into the detail object
									// itself.
									SSJSONUtils.setValue(detail, "nom", produit.getNom());
									SSJSONUtils.setValue(detail, "picture", produit.pictureURL(SSEncoursAdapter.this.context, SSPictureType.produitListe));
									SSJSONUtils.setValue(detail, "macaron", produit.getMacaron().getNom());

									this.products.put(detail);

									quantity = SSJSONUtils.getStringValue(detail, "quantity");
									int quantite;

									try {
										quantite = Integer.parseInt(quantity);
									} catch (Exception e) {
										quantite = 0;
									}

									// The count adds the catalogue quantity times the ordered
									// quantity: a product quantity of 6 ordered "2" times adds 12.
									// A quantity that does not parse counts as 0.
									this.totalPieces += (produit.getQuantity() * quantite);

								} else {

									// For a line missing from the catalogue, the name comes from
									// product_name and the picture from the first entry typed
									// productCover.
									final String nom = SSJSONUtils.getStringValue(detail, "product_name");
									detail.put("nom", nom);

									final JSONArray pictures = SSJSONUtils.getJSONArray(detail, "pictures");

									if (pictures != null) {

										JSONObject picture;
										JSONObject currentPicture;

										for (int j = 0 ; j < pictures.length() ; j++) {

											picture = pictures.getJSONObject(j);
											currentPicture = picture;

											idPicture = SSJSONUtils.getStringValue(currentPicture, "id_object_picture");

											types = SSJSONUtils.getJSONArray(currentPicture, "types");

											if (idPicture.length() > 0 && types != null) {

												// Matching the quoted form on the serialized array
												// only accepts the exact element, so a type like
												// "productCoverX" does not match.
												if (types.toString().contains("\"productCover\"")) {

													// A throwaway product holding only the picture id
													// reuses SSProduit's URL building. An id that does
													// not parse becomes 0.
													final SSProduit produitPicture = new SSProduit();

													int pictureId;

													try {
														pictureId = Integer.parseInt(idPicture);
													} catch (Exception e) {
														pictureId = 0;
													}

													produitPicture.setPicture(pictureId);

													SSJSONUtils.setValue(detail, "picture", produitPicture.pictureURL(SSEncoursAdapter.this.context, SSPictureType.produitListe));

													// Only the first cover picture is used. A line with
													// none keeps whatever picture value it already had.
													break;

												}

											}

										}

									}

									this.products.put(detail);

									quantity = SSJSONUtils.getStringValue(detail, "quantity");

									if (quantity.length() > 0) {

										int quantite;

										try {
											quantite = Integer.parseInt(quantity);
										} catch (Exception e) {
											quantite = 0;
										}

										// Lines missing from the catalogue add the ordered
										// quantity alone, with no catalogue multiplier.
										this.totalPieces+= quantite;

									}

								}

							}

						}

					}

				}

			} catch (Exception e) {
				// An exception ends the work with whatever was set so far. Because products is
				// assigned before the second loop, a failure partway through leaves a partial list
				// that onPostExecute still stores and draws.
				return super.doInBackground(params);
			}

			return super.doInBackground(params);

		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);

			try {

				if (this.products != null) {

					SSJSONUtils.setValue(this.commande, "detail", this.products);

					SSJSONUtils.setValue(this.commande, "total_piece", String.valueOf(this.totalPieces));

				}

				// The row may have been recycled for another order while the request ran. The total
				// and products are only drawn if the layout still shows this task's position. The
				// order data above is updated either way.
				int position = (int) this.produitsLayout.getTag();

				if (this.position != position) {
					return;
				}

				// A null total leaves the text bound earlier; an empty one blanks it.
				if (this.totalPaid != null && this.totalPaid.length() > 0) {

					try {
						final String montant = SSFormatters.prix(Double.parseDouble(this.totalPaid));
						this.encoursTotalTextView.setText(montant);
					} catch (Exception e) {
						this.encoursTotalTextView.setText("");
					}

				} else if (this.totalPaid != null) {

					this.encoursTotalTextView.setText("");

				}

				if (this.products != null) {

					loadProducts(this.products, this.scrollView, this.produitsLayout);

				}

				// On a position mismatch the early return skips this, leaving the loader to the
				// current bind, which set it.
				this.encoursLoader.setVisibility(View.GONE);

			} catch (Exception e) {

				SSUtils.log("SSEncoursAdapter", "Error LoadProduitsTask : " + e.getMessage());

			}

		}

	}

}
