package br.zalmemex.orbbus.models

/**
 * Turno em que as rotas são consultadas.
 */
class Turno {
    var id: Int = 0
    var descricao: String = ""
}
