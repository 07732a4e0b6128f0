/*
 * Stateless singleton with no members, so its only value is the object itself.
 */
package x39.wallet

public object NoHandle
