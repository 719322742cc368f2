/*
 * Declares SendMessageContext as a public class with no fields or methods.
 */
package com.rentanex.eai.ext;

public class SendMessageContext {
}
