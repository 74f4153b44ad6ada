package com.jaltaren.dordatix.fragments.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltaren.dordatix.R;
import com.jaltaren.dordatix.model.Anuncio;
import com.jaltaren.dordatix.utils.ImageDownloader;
import com.jaltaren.dordatix.utils.OnImageDownloadedCallback;

import java.util.ArrayList;

/**
 * Pager of ads. Each page is keyed by its Anuncio, which is also set as the page view's tag.
 */
public class AnunciosAdapter extends PagerAdapter {

	private final ArrayList<Anuncio> anuncios;
	private final Context context;

	//Constructor.
	public AnunciosAdapter(Context ctx){
		this.anuncios = new ArrayList<Anuncio>();
		this.context = ctx;
	}
	
	/**
	 * Añade el anuncio al listado en caso de que no exista ya. Si el anuncio ya existe en el listado (id coincidente)
	 * no modifica el contenido de éste.
	 * 
	 * @param an Anuncio a añadir al listado.
	 */
	public boolean addAnuncio(Anuncio an){
		boolean exists = false;
		//Vemos si ya existe el anuncio
		for (Anuncio a : anuncios) {
			// Duplicates are detected by id, not by equals.
			if (an.getId().equals(a.getId())){
				exists = true;
				break;
			}
		}
		//Si el anuncio no existe lo añadimos, sino no tocamos nada
		if (!exists) anuncios.add(an);
		// Notifies even when nothing was added.
		notifyDataSetChanged();
		return !exists;
	}
	
	public boolean clear(){
		anuncios.clear();
		return true;
	}

	/**
	 * Elimina al anuncio del listado, en caso de que exista.
	 * 
	 * @param an Anuncio a eliminar del listado.
	 */
	public boolean removeAnuncio(Anuncio an){
		// Removal relies on Anuncio.equals, unlike addAnuncio, which matches by id.
		boolean exists = anuncios.remove(an);
		notifyDataSetChanged();
		return exists;
	}
	
	@Override
	public int getCount() {
		return anuncios.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the Anuncio and stores the same object as the tag, so a view
		// belongs to an item when its tag equals it.
		return view.getTag().equals(object);
	}
	

	public Anuncio getItem(int pos){
		return anuncios.get(pos);
	}
	
	@Override
	public int getItemPosition(Object object) {
		Anuncio an = (Anuncio)object;
		for (Anuncio a : anuncios) {
			if (an.getId().equals(a.getId())){
				// Returns the ad's current index. With no id match, POSITION_NONE is returned,
				// so the pager drops the removed ad's page.
				return anuncios.indexOf(a);
			}
		}
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = View.inflate(context, R.layout.item_anuncio, null);
		final Anuncio an = anuncios.get(position);
		
		TextView tvTitulo = (TextView) v.findViewById(R.id.textView1);
		TextView tvSubtitulo = (TextView)  v.findViewById(R.id.textView2);
		final ImageView ivImagen = (ImageView) v.findViewById(R.id.imageView1);

		if (an != null){
			tvTitulo.setText(an.getTitulo());
			tvSubtitulo.setText(an.getSubtitulo());
			//Según el tipo ponemos la imagen por defecto correcta (2: aviso, 3: información, resto: anuncio)
			switch (an.getTipo()){
				case 2: ivImagen.setImageResource(R.drawable.aviso_defecto); break;
				case 3: ivImagen.setImageResource(R.drawable.info_defecto); break;
				default: ivImagen.setImageResource(R.drawable.anuncio_defecto); break;
			}
			ImageDownloader.download(an.getImagen(), new OnImageDownloadedCallback(){
				@Override
				public void onReceiveBitmap(Bitmap bmp) {
					ivImagen.setImageBitmap(bmp);
				}
				@Override
				public void onException(Exception ex) {
				}
			});
		}

		//Click para abrir el enlace del anuncio
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An ad with a null or empty link ignores clicks.
				if (an.getEnlace() == null || an.getEnlace().equals("")) return;
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setData(Uri.parse(an.getEnlace()));
					context.startActivity(intent);
				} catch (Exception ex) {ex.printStackTrace();}
			}
		});

		v.setTag(an);
		container.addView(v);
		return an;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is found through the item given, not the list. Only the first child whose tag
		// matches is removed. If none matches, nothing happens.
		Anuncio an = (Anuncio) object;
		int pos = -1;
		for (int i = 0; i < container.getChildCount() && pos == -1; i++) {
			View view = container.getChildAt(i);
			if (isViewFromObject(view, an)) pos = i;
		}
		if (pos != -1) container.removeViewAt(pos);
	}

}
