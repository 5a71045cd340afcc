/*
 * Carries a route name, sigla, and lists of TrajetoPonto and RotaParada entries.
 */
package br.zalmemex.orbbus.models

class RotaUpdate {
    var nome: String? = ""
    var sigla: String? = ""
    var rotaTrajeto = arrayListOf<TrajetoPonto>()
    var rotaParada = arrayListOf<RotaParada>()
}
