/*
 * Groups an id, a user name and a token as mutable properties.
 */
package br.zalmemex.orbbus.models

class OrbbusToken(var id: String, var userName:String , var token: String ) {
}
