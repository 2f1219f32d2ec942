/*
 * Describes a class for kotlinx.serialization from what a ClassSerialDescriptorBuilder collected,
 * copying element names, descriptors, annotations and optionality into arrays that share one
 * index. Per-index lookups read those arrays directly, name lookup uses a map built once, and the
 * hash is computed lazily from the type parameter descriptors; the suppression lets the file use
 * the library's internal members.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package app.raldenor

import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.internal.CachedNames
import kotlinx.serialization.internal.compactArray
import kotlinx.serialization.internal.hashCodeImpl

class PluginSerialDescriptor internal constructor(
    override val serialName: String,
    override val kind: SerialKind,
    override val elementsCount: Int,
    typeParameters: List<SerialDescriptor>,
    builder: ClassSerialDescriptorBuilder
) : SerialDescriptor, CachedNames {
    override val annotations: List<Annotation> = builder.annotations
    /**
     * A set, so duplicate element names collapse to one entry here.
     */
    override val serialNames = builder.elementNames.toHashSet()
    private val elementNamesArray = builder.elementNames.toTypedArray<String>()

    private val elementDescriptors = builder.elementDescriptors.compactArray()
    private val elementAnnotations = builder.elementAnnotations.toTypedArray<List<Annotation>>()
    private val elementOptionality = builder.elementOptionality.toBooleanArray()
    /**
     * Maps each name to its index; if a name repeats, associate keeps the last index.
     */
    private val name2Index = this.elementNamesArray.withIndex().associate { it.value to it.index }
    private val typeParametersDescriptors = typeParameters.compactArray()
    /**
     * Computed on the first hashCode call and reused afterwards.
     */
    private val hashCode = lazy { hashCodeImpl(typeParametersDescriptors) }
    override fun hashCode(): Int = hashCode.value
    /**
     * Lists each element as its name and its descriptor's serialName, so serialName User with
     * elements id and name gives User(id: kotlin.Int, name: kotlin.String).
     */
    override fun toString(): String = (0 until elementsCount)
        .joinToString(", ", prefix = "$serialName(", postfix = ")") { i ->
            elementNamesArray[i] + ": " + elementDescriptors[i].serialName
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PluginSerialDescriptor) return false
        if (serialName != other.serialName) return false
        if (!typeParametersDescriptors.contentEquals(other.typeParametersDescriptors)) return false
        if (elementsCount != other.elementsCount) return false
        // Elements are compared only by their descriptors' serialName and kind, not by element
        // name or optionality.
        for (index in 0 until this.elementsCount) {
            if (getElementDescriptor(index).serialName != other.getElementDescriptor(index).serialName ||
                getElementDescriptor(index).kind != other.getElementDescriptor(index).kind
            ) return false
        }
        return true
    }

    override val isNullable: Boolean get() = false
    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index]
    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptors[index]
    override fun isElementOptional(index: Int): Boolean = elementOptionality[index]
    override fun getElementName(index: Int): String = elementNamesArray[index]
    /**
     * Returns -3 when the name is not one of the elements.
     */
    override fun getElementIndex(name: String): Int = name2Index[name] ?: -3
}
