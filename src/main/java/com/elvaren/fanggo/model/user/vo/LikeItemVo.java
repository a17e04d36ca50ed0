/*
 * Declares an empty class with no fields or methods.
 */
package com.elvaren.fanggo.model.user.vo;

public class LikeItemVo {
}
