/*
 * Exposes session data to the HTTP layer; its only member returns a user id.
 */
package com.torsavik.cachehttp.session

/**
 * 登录session一类信息都应该从这里获取
 */
interface HttpSession {
    fun userId():String //一个登录用户的id,唯一就好
}
