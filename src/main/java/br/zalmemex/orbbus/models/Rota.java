/*
 * Serializable route record holding schedule times, a time zone, status values and flags, its
 * stops and previously travelled path points. The ROTA_ constants name the route situations, and
 * getNomeNormalized builds and caches an accent-free, lowercase copy of the name for comparisons.
 */
package br.zalmemex.orbbus.models;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Model da Rota utilizado a partir do APP pela BUS
 */
public class Rota implements Serializable {
    public int id;
    public String nome;
    private String nomeNormalized;
    public String descricao;
    public String horaInicio;
    public String horaTermino;
    public TimeZone timeZone;
    public boolean FlagConcluida = false;
    public int status;
    public int sentido;
    public boolean flagCalibrada = false;
    public boolean flagIntersites = false;

    /**
     * Situacao da Rota
     */
    public static final int ROTA_AGUARDANDO_INICIO = 0;
    public static final int ROTA_EM_EXECUCAO = 1;
    public static final int ROTA_CONCLUIDA = 2;
    public static final int ROTA_CANCELADA = 3;
    public static final int ROTA_SEM_PROGRAMACAO = 4;

    /**
     * Computed on the first call and cached, so later changes to nome are not reflected; for
     * example, "São José" becomes "sao jose". Throws if nome is null on that first call.
     */
    public String getNomeNormalized() {
        if (nomeNormalized == null || nomeNormalized.equals("")) {
            nomeNormalized = nome;
            // NFD splits each accented letter into its base letter followed by a combining mark,
            // which the next line strips out.
            nomeNormalized = Normalizer.normalize(nomeNormalized, Normalizer.Form.NFD);
            nomeNormalized = nomeNormalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            // Uses the device's default locale for lowercasing.
            nomeNormalized = nomeNormalized.toLowerCase();
        }
        return nomeNormalized;
    }

    public ArrayList<RotaParada> paradas = new ArrayList<>();

    public ArrayList<TrajetoPonto> trajeto = new ArrayList<>();


}
