/*
 * Holds the game id, character id and character name passed to getTransactionId. clear() empties
 * all three fields, and toString() renders them as JSON-like text.
 */
package com.valdaria.wmsdk.billing.entity

import gualrdi.V

class GameInfo {
    var gameId: String = V.a(629)
    var characterId: String = V.a(629)
    var characterName: String = V.a(629)

    fun clear() {
        gameId = ""
        characterId = ""
        characterName = ""
    }

    override fun toString(): String {
        return """{ "gameId": "$gameId", 
            |"characterId": "$characterId",
            |"characterName": "$characterName",
            |}""".trimMargin()
    }
}
