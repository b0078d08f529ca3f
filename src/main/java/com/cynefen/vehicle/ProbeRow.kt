/*
 * Holds one probe result: category, label, id and raw text.
 */
package com.cynefen.vehicle

data class ProbeRow(val category: String, val label: String, val id: String, val raw: String)
