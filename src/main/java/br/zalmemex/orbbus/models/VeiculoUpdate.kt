package br.zalmemex.orbbus.models

/**
 * Single and double letter names keep the payload short; each must match the sender's key exactly.
 */
class VeiculoUpdate {
    var i: Int = 0  //Id
    var s: String? = "" //Sigla
    var g: Boolean = false //isRastreando
    var lat: Double = 0.0 //Latitude
    var lng: Double = 0.0 //Longitude
    var lt: Double = 0.0 //ltLatitude
    var lg: Double = 0.0 //LgLongitude
    var v: Float = 0.0f //Velocidade
    var d: Float = 0.0f //Direcao
    var f: Boolean = false //Falso GPS
    var tr: Boolean = false //temporaria
    var a: String = "" //Atualização
    var p: String = "" //Parada
    var c: Int = 0 // qtd Contratada
    var o: Boolean = false //isForaDaRota
    var fc: Boolean = false //flagIsConectado
    var t: Int = 0 //tipoRaster
    /**
     * Typed as Any so any payload shape is accepted; readers must cast it.
     */
    var w: Any? = null //rotaTrajeto
    var y: RotaUpdate? = null //rotaupdate
    var fcda:Boolean = false //chegou ao destino
}
