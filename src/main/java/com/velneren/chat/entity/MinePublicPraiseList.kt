package com.velneren.chat.entity

/**
 * A published or praised post in the mine video grid.
 */
class MinePublicPraiseList {
    var circle_id: Int = 0
    var cover: String = ""
}
