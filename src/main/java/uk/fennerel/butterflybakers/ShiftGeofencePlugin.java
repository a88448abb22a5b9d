/*
 * Exposes location-permission status and a two-step permission request to the web layer, and
 * starts or stops a fence through GeoStore. Permission answers are snapshots of GeoStore.hasFine
 * and hasBackground. Fine location is requested before background, with each step resuming in the
 * named callback. start validates its input, saves it, then reports success only when registration
 * succeeds and background permission is held.
 */
package uk.fennerel.butterflybakers;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.Task;

@CapacitorPlugin(
        name = "ShiftGeofence",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }),
                @Permission(alias = "background", strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                })
        }
)
public class ShiftGeofencePlugin extends Plugin {

    // Builds the {fine, background} snapshot used by status and by every resolve in the permission
    // flow.
    private JSObject perms() {
        JSObject o = new JSObject();
        o.put("fine", GeoStore.hasFine(getContext()));
        o.put("background", GeoStore.hasBackground(getContext()));
        return o;
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject o = perms();
        o.put("running", GeoStore.running(getContext()));
        call.resolve(o);
    }

    // The "afterFine" callback runs once the user answers the fine request; if fine is already
    // held, it is called directly.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (!GeoStore.hasFine(getContext())) {
            requestPermissionForAlias("location", call, "afterFine");
        } else {
            afterFine(call);
        }
    }

    @PermissionCallback
    private void afterFine(PluginCall call) {
        // Background is requested only after fine is granted and background is still missing.
        // Before SDK Q, the current snapshot is returned without another request.
        if (GeoStore.hasFine(getContext()) && !GeoStore.hasBackground(getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestPermissionForAlias("background", call, "afterBackground");
            } else {
                call.resolve(perms());
            }
        } else {
            call.resolve(perms());
        }
    }

    @PermissionCallback
    private void afterBackground(PluginCall call) {
        call.resolve(perms());
    }

    @PluginMethod
    public void start(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        Double r = call.getDouble("radiusM");
        String token = call.getString("token");
        String api = call.getString("api");
        // radiusM is optional; without it, 100.0 is saved, so {lat, lng, token, api} gives a
        // radius of 100.
        if (lat == null || lng == null || token == null || token.isEmpty() || api == null || api.isEmpty()) {
            call.reject("lat, lng, token and api are required");
            return;
        }
        GeoStore.save(getContext(), lat, lng, r == null ? 100.0 : r, token, api);
        GeoStore.startHeartbeat(getContext());
        Task<Void> t = GeoStore.registerFence(getContext());
        // A null task still resolves, with ok false, instead of rejecting.
        if (t == null) {
            JSObject o = new JSObject();
            o.put("ok", false);
            call.resolve(o);
            return;
        }
        t.addOnCompleteListener(done -> {
            JSObject o = new JSObject();
            // Success also requires the background location permission.
            o.put("ok", done.isSuccessful() && GeoStore.hasBackground(getContext()));
            call.resolve(o);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves with no data whatever stopAll does.
        GeoStore.stopAll(getContext());
        call.resolve();
    }
}
