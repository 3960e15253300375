/*
 * Immutable launch adjustments: heap size, plus system properties, VM options and environment
 * variables to add or remove. Unset fields default to null or empty.
 */
package com.intellij.extras.runner

data class IntelliJOptions(
  val xmx: String? = null,
  val systemPropertiesToAdd: Map<String, String> = emptyMap(),
  val systemPropertiesToRemove: List<String> = emptyList(),
  val vmOptionsToAdd: List<String> = emptyList(),
  val vmOptionPrefixesToRemove: List<String> = emptyList(),
  val environmentVariablesToAdd: Map<String, String> = emptyMap(),
  val environmentVariablesNameInfixToRemove: List<String> = emptyList()
) {
  /**
   * Returns a new copy rather than changing this one; an existing entry with the same name gets
   * the new value.
   */
  fun addEnvironmentVariable(name: String, value: String) = copy(
    environmentVariablesToAdd = environmentVariablesToAdd + (name to value)
  )
}
