/*
 * Headless fragment that setRetainInstance keeps across activity recreation. It holds the loaded
 * routes, the selected route and the vehicle's last position, direction and visibility, so these
 * survive a configuration change.
 */
package br.zalmemex.orbbus.ui.activities.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import br.zalmemex.orbbus.models.Rota;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Fragment sem tela, mantido entre recriações da activity, que guarda as rotas carregadas e o
 * último estado do veículo.
 */
public class RetainedFragment extends Fragment {

    /**
     * Starts empty; setRotas may replace it with null, which getRotasCount reports as 0.
     */
    private ArrayList<Rota> mRotas = new ArrayList<>();
    private Rota mRota;
    private LatLng mVehicleLatLng;
    private float mDirecao;
    private boolean mIsVehicleVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment and its fields would be destroyed together with the activity
        // on a configuration change.
        setRetainInstance(true);
    }

    public void setRotas(ArrayList<Rota> rotas) {
        mRotas = rotas;
    }

    public ArrayList<Rota> getRotas() {
        return mRotas;
    }

    public int getRotasCount() {
        return mRotas == null ? 0 : mRotas.size();
    }

    public Rota getRota() {
        return mRota;
    }

    public void setRota(Rota rota) {
        mRota = rota;
    }

    public LatLng getVehicleLatLng() {
        return mVehicleLatLng;
    }

    public void setVehicleLatLng(LatLng vehicleLatLng) {
        mVehicleLatLng = vehicleLatLng;
    }

    public float getDirecao() {
        return mDirecao;
    }

    public void setDirecao(float direcao) {
        mDirecao = direcao;
    }

    public void setIsVehicleVisible(boolean isVehicleVisible) {
        mIsVehicleVisible = isVehicleVisible;
    }
}
