/*
 * Read-only holder for one service order: number, vehicle id and name, driver, end time and a
 * concluded flag, each exposed by a getter.
 */
package br.zalmemex.orbbus.models;

/**
 * Ordem de serviço da rota: o veículo e o motorista designados.
 */
public class OrdemServico {
    /**
     * No setter or constructor assigns these fields, so each keeps its Java default (0, null,
     * false) unless filled from outside.
     */
    private int id;
    private String numero;
    private int veiculoId;
    private String veiculo;
    private String motorista;
    private String horaTermino;
    private boolean flagConcluido;

    public int getId() {
        return id;
    }

    public String getNumero() {
        return numero;
    }

    public int getVeiculoId() {
        return veiculoId;
    }

    public String getVeiculo() {
        return veiculo;
    }

    public String getMotorista() {
        return motorista;
    }

    public String getHoraTermino() {
        return horaTermino;
    }

    public boolean getFlagConcluido() {
        return flagConcluido;
    }
}
