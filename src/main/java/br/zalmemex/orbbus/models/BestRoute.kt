/*
 * Holds one Serializable route: its name, stops, distance, start time, two counts and an optional
 * PlacesSyncronize estimate.
 */
package br.zalmemex.orbbus.models

import java.io.Serializable

class BestRoute : Serializable {
    var nome: String = ""
    var id: Int = 0
    var sigla: String? = null
    var paradas = arrayListOf<RotaParada>()
    var distancia: Double = 0.0
    var duracao: String? = null
    var qtdContratado: Int = 0
    var qtdCadastrado: Int = 0
    var placeEstimates: PlacesSyncronize? = null
    var horaInicio: String? = null
}
