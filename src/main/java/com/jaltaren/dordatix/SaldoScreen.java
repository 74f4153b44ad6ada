/*
 * Shows the user's balance and starts a top-up for a whole amount the user types. The balance
 * taken from socketHandler when the views are bound is refreshed by a server request on each
 * resume; the saldo reply goes through on to setSaldo, which reads it in the background and shows
 * it through showSaldo on the UI thread. aumentar validates the typed amount and, when the session
 * is logged in, opens AddSaldoScreen with a payment URL built from the amount and the user id.
 */
package com.jaltaren.dordatix;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.text.DecimalFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_saldo_screen)
public class SaldoScreen extends DordaTixActivity{
	
	@ViewById
	protected TextView textViewSaldo;
	@ViewById
	protected EditText editTextSaldo;
	@ViewById
	protected Button buttonAumentar;
	
	private float saldoActual;
	
	@AfterViews
	protected void init(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		showSaldo(socketHandler.currentSaldo);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		socketHandler.consultarSaldo();
	}
	
	@Background
	protected void setSaldo(CustomJSONArray message){
		CustomJSONObject object = message.getCustomJSONObject(0);
		// The reply's first object carries correcto; only when it is true is its saldo string
		// parsed and shown, otherwise a failure toast appears.
		boolean correcto = object.getBoolean("correcto");
		if(correcto){
			String saldo = object.getString("saldo");
			showSaldo(Float.parseFloat(saldo));
		}else{
			showToast("El aumento de saldo no es correcto");
		}
	}
	
	@Override
	@UiThread
	protected void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@UiThread
	protected void showSaldo(Float saldo){
		// Example: 12.5 shows as 12.50 eur.
		DecimalFormat df = new DecimalFormat("#0.00 eur");
		saldoActual = saldo;
		textViewSaldo.setText(df.format(saldoActual));
	}

	@Override
	public void on(String event, CustomJSONArray message) {
		if(event.equals("saldo"))
			setSaldo(message);
		else if(event.equals("mensaje")){
			if (message.getCustomJSONObject(0).getString("mensaje").equals("Desconectado.")) {
			    LoginScreen.setLogged(false);
			    finish();
			}
		}
	}
	
	private Boolean isNumber(String s) {
		Boolean b;
		try {
			// True only for integer text of 5 or more: 5 and 20 pass, while 4, 5.5 and empty text
			// fail, the last two through NumberFormatException.
			b = Integer.parseInt(s) >= 5 ? true : false;
		} catch (NumberFormatException e) {
			b = false;
		}
		return b;
	}
	
	@UiThread
	protected void aumentarSaldo(int aumento){
		if(LoginScreen_.isLogged()){
			String tpvUrl = socketHandler.servidor.getTPVUrl();
			String saldoStr = String.valueOf(aumento);
			int id = LoginScreen.getId();
			// The parameters are appended with & straight after the base URL: amount 20 and id 7
			// add &saldo=20&idUser=7.
			AddSaldoScreen_.intent(this).url(tpvUrl + "&saldo=" + saldoStr + "&idUser=" + id).start();
		}else{
			showToast("Ha habido un problema con la sesión. Vuelve a iniciar sesión e inténtalo de nuevo");
		}
		
	}
	
	@Click(R.id.buttonAumentar)
	protected void aumentar(){
		String saldo = editTextSaldo.getText().toString();
		if (isNumber(saldo)) {
			aumentarSaldo(Integer.parseInt(saldo));
			// The field is cleared only after a valid amount starts a top-up; invalid text stays
			// in place for correction.
			editTextSaldo.setText("");
		}
		else {
			showToast("Introduce el saldo a introducir. El saldo debe ser un número entero y mayor de 5€");
		}
	}

	@Override
	public void onDisconnect() {
	    finish();
	}
	
	@OptionsItem
	protected void homeSelected(){
		finish();
	}
	
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_bottom);
    }
	
}
