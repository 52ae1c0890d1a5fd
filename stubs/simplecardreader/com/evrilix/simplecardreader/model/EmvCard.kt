// Stand-in for the SimpleCardReader library's card model (see SimpleCardReader.kt).
package com.evrilix.simplecardreader.model

class EmvCard(val cardNumber: String)
