/*
 * Abstract base for the app's screens. It shares one static SocketHandler and one static
 * DatabaseHandler across all activities, each created by whichever activity first asks for it.
 * Every activity registers with the socket handler in onResume and unregisters in onDestroy;
 * subclasses receive the server's responses through on(action, jsonArray). Responses are decoded
 * into a RequestStatus by getErrorCode, and handleError logs known codes and shows a toast for
 * some of them.
 */
package com.jaltaren.dordatix.inheritable;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jaltaren.dordatix.LoginScreen;
import com.jaltaren.dordatix.error.RequestStatus;
import com.jaltaren.dordatix.preferences.DatabaseHandler;
import com.jaltaren.dordatix.socket.SocketHandler;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.lang.ref.WeakReference;

public abstract class DordaTixActivity extends SherlockFragmentActivity {

    /**
     * One Toast per activity, reused by showToast so a new message replaces the visible text
     * instead of queueing another toast.
     */
    private Toast toast;

    /**
     * Static, so one socket connection handler is shared by every activity instance.
     */
    public static SocketHandler socketHandler;
    public static DatabaseHandler databaseHandler;

    /* Hooks de conexión para las subclases */
    public void onConnect() {}

    /**
     * Empty defaults for onConnect and onDisconnect; subclasses override only the hooks they need.
     */
    public void onDisconnect() {}

    /**
     * Lazy singleton: the first activity to call this is the one passed to the SocketHandler
     * constructor, and later calls return that instance whatever context they pass.
     */
    public static SocketHandler socketHandler(final DordaTixActivity context) {
        if (socketHandler==null) {
            // The handler is always created against the PRODUCCION server.
            socketHandler = new SocketHandler(context, SocketHandler.Servidor.PRODUCCION);
        }

        return socketHandler;
    }

    /**
     * Same lazy pattern as socketHandler: created with the first caller's activity and then
     * shared.
     */
    public static DatabaseHandler databaseHandler(final DordaTixActivity context) {
        if (databaseHandler==null) {
            databaseHandler = new DatabaseHandler(context);
        }

        return databaseHandler;
    }

    /**
     * Entry point for server responses routed to this activity; action names the response and
     * jsonArray carries its payload, the same shape getErrorCode and handleError read.
     */
    public abstract void on(final String action, final CustomJSONArray jsonArray);

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the addActivity done in onResume, so a destroyed activity stops being given
        // responses.
        socketHandler.removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // socketHandler(this) creates the handler when it is missing, so resuming registers the
        // activity even if initHandler was never called.
        if (socketHandler(this)!=null) {
            Log.d("TERMINOS-ACTIVIDADES", "ACTIVIDAD AÑADIDA PARA RECIBIR RESPUESTAS: "+DordaTixActivity.this.toString());
            // Runs on every resume, so an activity is registered again each time it returns to the
            // foreground.
            socketHandler.addActivity(this);
        }
    }

    /**
     * Creates the database handler before the socket handler.
     */
    protected void initHandler() {
        databaseHandler(this);
        socketHandler(this);
    }

    protected WeakReference<Bitmap> fromDrawable(final Drawable drawable, final int dimension) {
        // Converts the size from dp to pixels, truncating the fraction: 25 dp at density 1.5 is
        // 37.5 px, which becomes 37.
        final int pixels = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dimension, getResources()
                .getDisplayMetrics());

        final Bitmap mutableBitmap = Bitmap.createBitmap(pixels, pixels,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(mutableBitmap);
        // Stretches the drawable over the whole square bitmap, so the bitmap is pixels by pixels
        // whatever the drawable's own size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        // Once this returns, only the WeakReference points at the bitmap, so the garbage collector
        // may clear it before the caller calls get().
        return new WeakReference<Bitmap>(mutableBitmap);
    }

    protected Bitmap fromId(final int bitmapId) {
        return BitmapFactory.decodeResource(getResources(), bitmapId);
    }

    public boolean isGoogleMapsInstalled() {
        try
        {
            // getApplicationInfo throws NameNotFoundException when no package with this name is
            // installed; that exception is the only signal of absence.
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            return false;
        }
    }

    protected void showToast(final String message) {
        // Posted to the UI thread so callers on socket or background threads can show a toast.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Creates the toast the first time and then only changes its text.
                if (toast==null) {
                    toast = Toast.makeText(DordaTixActivity.this, message, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(message);
                }
                toast.show();
            }
        });
    }

    protected RequestStatus getErrorCode(final CustomJSONArray json) {
        RequestStatus status;

        // Only the first element of the response array is examined; optCustomJSONObject gives null
        // when that element is missing or not an object.
        CustomJSONObject jsonObject = json.optCustomJSONObject(0);

        // An errcode field takes precedence over correcto, even when correcto is true.
        if (jsonObject!=null && jsonObject.has("errcode")) {
            // errcode is parsed as hexadecimal: the string "C0010" becomes 0x0C0010. A non-hex
            // string makes parseInt throw NumberFormatException.
            status = RequestStatus.fromCode(Integer.parseInt(jsonObject.getString("errcode"), 16));
        } else {
            // Without errcode, the response counts as correct only when correcto is literally
            // true; a missing object or flag falls through to EXCEPCION_INDETERMINADA.
            if (jsonObject!=null && jsonObject.optBoolean("correcto", false)) {
                status  = RequestStatus.PETICION_CORRECTA;
            } else {
                status = RequestStatus.EXCEPCION_INDETERMINADA;
            }

        }

        return status;
    }

    protected void handleError(final CustomJSONArray json) {
        // Switches on the numeric code of the decoded status. The case values read like decimal
        // counters written in hex: 0x0C0009 is followed by 0x0C0010, so values 0x0C000A to
        // 0x0C000F have no case.
        int errorCode = getErrorCode(json).getCode();
        switch(errorCode) {
            // The 0x0C… codes only log, except 0x0C0010, 0x0C0031 and 0x0C0032, which also tell
            // the user through a toast.
            case 0x0C0001:
                Log.e("error code", "Usuario no activo");
                break;
            case 0x0C0002:
                Log.e("error code", "Usuario bloqueado");
                break;
            case 0x0C0003:
                Log.e("error code", "Login incorrecto");
                break;
            case 0x0C0004:
                Log.e("error code", "Vigilante no activo (?)");
                break;
            case 0x0C0005:
                Log.e("error code", "Usuario o contraseña incorrectos");
                break;
            case 0x0C0006:
                Log.e("error code", "Dispositivo incorrecto");
                break;
            case 0x0C0007:
                Log.e("error code", "Ya existe un estacionamiento activo para este usuario y vehículo");
                break;
            case 0x0C0008:
                Log.e("error code", "Vehículo incorrecto");
                break;
            case 0x0C0009:
                Log.e("error code", "Hora de finalización incorrecta");
                break;
            case 0x0C0010:
                Log.e("error code", "El estacionamiento ya se ha detenido anteriormente");
                showToast("El estacionamiento ya había sido detenido anteriormente");
                break;
            case 0x0C0011:
                Log.e("error code", "Estacionamiento incorrecto");
                break;
            case 0x0C0012:
                Log.e("error code", "Ha superado el límite de tiempo de la zona");
                break;
            case 0x0C0013:
                Log.e("error code", "El tipo de la zona no coincide");
                break;
            case 0x0C0014:
                Log.e("error code", "El vehículo no ha dado START");
                break;
            case 0x0C0015:
                Log.e("error code", "El estacionamiento ha pasado de hora");
                break;
            case 0x0C0016:
                Log.e("error code", "Vehículo no activo");
                break;
            case 0x0C0017:
                Log.e("error code", "Ticket caducado");
                break;
            case 0x0C0018:
                Log.e("error code", "Error al eliminar estacionamiento");
                break;
            case 0x0C0019:
                Log.e("error code", "Ticket no validado");
                break;
            case 0x0C0020:
                Log.e("error code", "Notificación incorrecta");
                break;
            case 0x0C0021:
                Log.e("error code", "Error al enviar la solicitud");
                break;
            case 0x0C0022:
                Log.e("error code", "No se han encontrado estacionamientos");
                break;
            case 0x0C0023:
                Log.e("error code", "Ha habido un problema al denunciar. Intentelo de nuevo.");
                break;
            case 0x0C0024:
                Log.e("error code", "Error al obtener el estacionamiento. Intentelo de nuevo.");
                break;
            case 0x0C0025:
                Log.e("error code", "Ese estacionamiento ya ha sido denunciado anteriormente.");
                break;
            case 0x0C0026:
                Log.e("error code", "Este tipo de denuncia no se puede anular o ha superado el tiempo permitido de anulación.");
                break;
            case 0x0C0027:
                Log.e("error code", "Ha habido un problema al anular la denuncia. Intentelo de nuevo.");
                break;
            case 0x0C0028:
                Log.e("error code", "No tiene suficiente saldo para anular la denuncia.");
                break;
            case 0x0C0029:
                Log.e("error code", "Vehículo bloqueado");
                break;
            case 0x0C0030:
                Log.e("error code", "No puede operar con esta version.");
                break;
            case 0x0C0031:
                Log.e("error code", "El acceso de usuarios esta deshabilitado en este momento.");
                showToast("El acceso de usuarios está deshabilitado en este momento. Por favor, inténtelo en otro momento.");
                break;
            case 0x0C0032:
                Log.e("error code", "El usuario no está logueado");

                // The toast and logout happen only while the user is marked logged in, so repeated
                // responses with this code show the toast once.
                if (LoginScreen.isLogged()) {
                    showToast("Tu sesión ha caducado. Inicia sesión de nuevo para continuar");
                    LoginScreen.setLogged(false);
                }
                break;
            case 0x0C0033:
                Log.e("error code", "Parametros incorrectos.");
                break;
            case 0x0C0034:
                Log.e("error code", "Peticiones demasiado seguidas");
                break;
            case 0x0C0035:
                Log.e("error code", "Tramo desactivado");
                break;
            // Most 0x0E… codes show the code in hex in a toast. Integer.toHexString drops leading
            // zeros, so 0x0E0001 is shown as "e0001".
            case 0x0E0001:
                Log.e("error code", "[T]Excepción de E/S");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0002:
                Log.e("error code", "[T]ORA-04030");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0003:
                Log.e("error code", "[N]dev-host.example:443 error");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0004:
                Log.e("error code", "[N]prod-host.example:443 error");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            // Unlike the other 0x0E… cases, this code is only logged and shows no toast.
            case 0x0E0005:
                Log.e("error code", "[N]JSON incorrecto.");
                break;
            case 0x0E0006:
                Log.e("error code", "[T]For input string:");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0007:
                Log.e("error code", "[T]can't say something");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0008:
                Log.e("error code", "[T]Cannot get a connection, pool error Timeout waiting for idle object");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0009:
                Log.e("error code", "[T]Array index out of range:");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0010:
                Log.e("error code", "[T]Listener refused the connection with the following error:");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0011:
                Log.e("error code", "[T]ORA-01089");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0012:
                Log.e("error code", "[N]not talking to master and retries used up");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0013:
                Log.e("error code", "[N]connect EHOSTUNREACH");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0014:
                Log.e("error code", "[N]socket hang up");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0015:
                Log.e("error code", "[T]No replica set members available");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0016:
                Log.e("error code", "[T]ORA-04031");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0017:
                Log.e("error code", "[N]connect ECONNREFUSED");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            case 0x0E0018:
                Log.e("error code", "[N]connect ETIMEDOUT");
                showToast(String.format("Se ha producido un error con código %s", Integer.toHexString(errorCode)));
                break;
            // Any code without a case, including the success status and statuses with no listed
            // code, is ignored here.
            default:
                break;
        }
    }

}
