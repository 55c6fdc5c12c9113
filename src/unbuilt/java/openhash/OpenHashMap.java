package openhash;

import arrays.ArrayUtils;
import helpers.CollectionHelpers;

// Open-addressing map from int keys to objects; one control byte per slot in metadata,
// 0..127 = used (low hash bits), 128 = empty, 254 = deleted, 255 = end sentinel.
public final class OpenHashMap extends HashMapBase {
    /**
     * Inserts that can still take an empty (128) slot before a grow or rehash. Reusing a deleted
     * slot does not use one up.
     */
    public int growthLeft;
    
    /**
     * A negative size throws and zero is accepted. The table is sized by capacityForSize, not
     * taken as given.
     */
    public OpenHashMap(int initialCapacity) {
        super();
        metadata = HashTableMath.EMPTY_METADATA;
        keys = EmptyStorage.EMPTY_INTS;
        values = CollectionHelpers.EMPTY_OBJECTS;
        if (initialCapacity >= 0) {
            allocateCapacity(HashTableMath.capacityForSize(initialCapacity));
        } else {
            CollectionHelpers.throwIllegalArgument("Capacity must be a positive value.");
            // If the helper returns, this throws NullPointerException; the throw also ends the
            // branch for the compiler.
            throw null;
        }
    }
    
    public OpenHashMap() {
        this(6);
    }
    
    public final void clear() {
        size = 0;
        long[] metadata = this.metadata;
        // The shared empty array is never written.
        if (metadata != HashTableMath.EMPTY_METADATA) {
            ArrayUtils.fillEmpty(metadata);
            long[] ctrl = this.metadata;
            int capacity = this.capacity;
            // The sentinel sits right after the last slot: capacity 15 puts it in word 1 at bits
            // 56..63.
            int i = capacity >> 3;
            long value = ctrl[i];
            // restore the end sentinel
            long bitValue = 255L << ((capacity & 7) << 3);
            ctrl[i] = value & ~bitValue | bitValue;
        }
        // Keys stay in place; values are dropped so they are no longer referenced.
        ArrayUtils.fill(values, null, 0, this.capacity);
        growthLeft = HashTableMath.maxSizeFor(this.capacity) - size;
    }
    
    /**
     * Returns the key's slot, claiming an empty or deleted one if the key is absent. For a new
     * slot only the control byte is written, so the caller must store the key, as put does.
     */
    public final int findOrInsert(int key) {
        // The low 7 bits of the mixed hash become the tag, always below 128 so a tag never reads
        // as empty, deleted or sentinel. The upper 25 bits pick the start slot.
        int hash = Integer.hashCode(key) * -862048943;
        int partialHashShifted = hash ^ hash << 16;
        int hashBase = partialHashShifted >>> 7;
        int hashSuf = partialHashShifted & 0x7f;
        // capacity doubles as the wrap mask, so it must be one less than a power of two (7, 15,
        // 31).
        int probeMask = this.capacity;
        int hashPos = hashBase & probeMask;
        int hashStep = 0;
        while (true) {
            long[] metadata = this.metadata;
            int groupIndex = hashPos >> 3;
            int bitOffset = (hashPos & 7) << 3;
            // When bitOffset is 0, a shift by 64 leaves the word unchanged in Java, so -bitOffset
            // >> 63 masks the second word out.
            long low = metadata[groupIndex] >>> bitOffset;
            // eight control bytes starting at hashPos
            long group = metadata[groupIndex + 1] << 64 - bitOffset & -(long) bitOffset >> 63 | low;
            long suffix = hashSuf;
            // 72340172838076673 is 0x0101010101010101: the tag is copied into all eight bytes, and
            // matching bytes become zero.
            long match = group ^ suffix * 72340172838076673L;
            // This zero-byte test can flag a false candidate; the key comparison settles each one.
            for (long bitMask = ~match & match - 72340172838076673L & 0x8080808080808080L; bitMask != 0L; bitMask &= bitMask - 1L) {
                int probeIndex = hashPos + (Long.numberOfTrailingZeros(bitMask) >> 3) & probeMask;
                if (this.keys[probeIndex] == key) {
                    return probeIndex;
                }
            }
            // the group holds an empty slot: the key is absent, insert it
            if ((~group << 6 & group & 0x8080808080808080L) != 0L) {
                // May return a deleted slot met earlier on the probe, which is then reused.
                int index = findEmptySlot(hashBase);
                // Grow or rehash only when no empty slot is left and the chosen slot is not a
                // deleted one.
                if (this.growthLeft == 0 && (this.metadata[index >> 3] >> ((index & 7) << 3) & 0xffL) != 254L) {
                    int capacity = this.capacity;
                    // Rehash in place when live entries are at most 25/32 of capacity. Capacity 63
                    // allows size 49 (1568 <= 1575); size 50 grows instead.
                    if (capacity > 8 && Long.compareUnsigned(size * 32L, capacity * 25L) <= 0) {
                        // many deleted slots: rehash in place instead of growing
                        long[] ctrl = this.metadata;
                        int[] keys = this.keys;
                        Object[] values = this.values;
                        HashTableMath.prepareForRehash(ctrl, capacity);
                        int i = 0;
                        int firstDeletedIndex = -1;
                        // In this loop 254 marks an entry still to place and 128 marks free space.
                        while (i != capacity) {
                            int wordIndex = i >> 3;
                            long word = ctrl[wordIndex];
                            int shift = (i & 7) << 3;
                            long ctrlByte = word >> shift & 0xffL;
                            if (ctrlByte == 128L) {
                                firstDeletedIndex = i;
                                i++;
                                continue;
                            }
                            if (ctrlByte != 254L) {
                                i++;
                                continue;
                            }
                            int slotHash = Integer.hashCode(keys[i]) * -862048943;
                            int slotHashShifted = slotHash ^ slotHash << 16;
                            int slotHashBase = slotHashShifted >>> 7;
                            int destIndex = findEmptySlot(slotHashBase);
                            int desiredIndex = slotHashBase & capacity;
                            // The new slot is in the same probe group as now, counted from the
                            // ideal slot, so the entry stays and only its tag is rewritten.
                            if ((destIndex - desiredIndex & capacity) / 8 == (i - desiredIndex & capacity) / 8) {
                                ctrl[wordIndex] = ctrl[wordIndex] & ~(255L << shift) | (long) (slotHashShifted & 0x7f) << shift;
                                // The last word holds copies of slots 0..6 after the sentinel.
                                // Refresh it after each change, with the top byte forced to 128.
                                ctrl[ctrl.length - 1] = ctrl[0] & 0xffffffffffffffL | 0x8000000000000000L;
                                i++;
                                continue;
                            }
                            int destWordIndex = destIndex >> 3;
                            long destWord = ctrl[destWordIndex];
                            int destShift = (destIndex & 7) << 3;
                            if ((destWord >> destShift & 0xffL) == 128L) {
                                ctrl[destWordIndex] = ~(255L << destShift) & destWord | (long) (slotHashShifted & 0x7f) << destShift;
                                ctrl[wordIndex] = ctrl[wordIndex] & ~(255L << shift) | 128L << shift;
                                keys[destIndex] = keys[i];
                                keys[i] = 0;
                                values[destIndex] = values[i];
                                values[i] = null;
                                firstDeletedIndex = i;
                            } else {
                                ctrl[destWordIndex] = (long) (slotHashShifted & 0x7f) << destShift | ~(255L << destShift) & destWord;
                                if (firstDeletedIndex == -1) {
                                    firstDeletedIndex = HashTableMath.findEmptySlot(ctrl, i + 1, capacity);
                                }
                                // swap through the spare slot, then recheck slot i
                                keys[firstDeletedIndex] = keys[destIndex];
                                keys[destIndex] = keys[i];
                                keys[i] = keys[firstDeletedIndex];
                                values[firstDeletedIndex] = values[destIndex];
                                values[destIndex] = values[i];
                                values[i] = values[firstDeletedIndex];
                                // Cancels the i++ below, so slot i, now holding the displaced
                                // entry, is placed next.
                                i--;
                            }
                            ctrl[ctrl.length - 1] = ctrl[0] & 0xffffffffffffffL | 0x8000000000000000L;
                            i++;
                        }
                        // Deleted markers are gone, so the budget is recomputed from live entries
                        // only.
                        this.growthLeft = HashTableMath.maxSizeFor(this.capacity) - size;
                    } else {
                        int grownCapacity = HashTableMath.nextCapacity(this.capacity);
                        long[] oldCtrl = this.metadata;
                        int[] oldKeys = this.keys;
                        Object[] oldValues = this.values;
                        int oldCapacity = this.capacity;
                        // Replaces all arrays and sets growthLeft from the current size, so the
                        // copies below leave size and growthLeft alone.
                        allocateCapacity(grownCapacity);
                        long[] newCtrl = this.metadata;
                        int[] newKeys = this.keys;
                        Object[] newValues = this.values;
                        int newCapacity = this.capacity;
                        for (int oldIndex = 0; oldIndex < oldCapacity; oldIndex++) {
                            // Only used slots (below 128) move; deleted ones are dropped.
                            if ((oldCtrl[oldIndex >> 3] >> ((oldIndex & 7) << 3) & 0xffL) < 128L) {
                                int movedKey = oldKeys[oldIndex];
                                int movedHash = Integer.hashCode(movedKey) * -862048943;
                                int movedHashShifted = movedHash ^ movedHash << 16;
                                int newIndex = findEmptySlot(movedHashShifted >>> 7);
                                int wordIndex = newIndex >> 3;
                                int shift = (newIndex & 7) << 3;
                                // Slots 0..6 are also copied after the sentinel. With capacity 15,
                                // slot 3 gives word ((3 - 7 & 15) + 7) >> 3 = 2, the copy of word
                                // 0; slot 10 gives word 1, its own word.
                                newCtrl[(newIndex - 7 & newCapacity) + (newCapacity & 7) >> 3] = newCtrl[wordIndex] = newCtrl[wordIndex] & ~(255L << shift)
                                        | (long) (movedHashShifted & 0x7f) << shift;
                                newKeys[newIndex] = movedKey;
                                newValues[newIndex] = oldValues[oldIndex];
                            }
                        }
                    }
                    // The layout changed, so the slot is looked up again.
                    index = findEmptySlot(hashBase);
                }
                size++;
                int growthLeft = this.growthLeft;
                long[] ctrl = this.metadata;
                int wordIndex = index >> 3;
                long word = ctrl[wordIndex];
                int shift = (index & 7) << 3;
                // Only taking an empty slot costs budget; reusing a deleted one does not.
                this.growthLeft = growthLeft - ((word >> shift & 0xffL) != 128L ? 0 : 1);
                int capacity = this.capacity;
                // write the control byte and its mirrored copy
                ctrl[(index - 7 & capacity) + (capacity & 7) >> 3] = ctrl[wordIndex] = word & ~(255L << shift) | suffix << shift;
                return index;
            }
            // Offsets from the start grow 0, 8, 24, 48; with a power-of-two table this reaches
            // every group.
            hashStep += 8;
            hashPos = hashPos + hashStep & probeMask;
        }
    }
    
    /**
     * Returns the first empty (128) or deleted (254) slot on the probe. The sentinel 255 is
     * skipped because its low bit is set, and used slots because their top bit is clear.
     */
    public final int findEmptySlot(int hashBase) {
        int probeMask = this.capacity;
        int hashPos = hashBase & probeMask;
        int hashStep = 0;
        while (true) {
            long[] metadata = this.metadata;
            int groupIndex = hashPos >> 3;
            int bitOffset = (hashPos & 7) << 3;
            long low = metadata[groupIndex] >>> bitOffset;
            long group = metadata[groupIndex + 1] << 64 - bitOffset & -(long) bitOffset >> 63 | low;
            long match = group & ~group << 7 & 0x8080808080808080L;
            if (match != 0L) {
                return hashPos + (Long.numberOfTrailingZeros(match) >> 3) & probeMask;
            }
            hashStep += 8;
            hashPos = hashPos + hashStep & probeMask;
        }
    }
    
    public final void allocateCapacity(int capacity) {
        int max;
        // Zero or negative maps to the shared empty metadata; any other value gets at least 7
        // slots.
        if (capacity > 0) {
            max = Math.max(7, HashTableMath.normalizeCapacity(capacity));
        } else {
            max = 0;
        }
        this.capacity = max;
        long[] ctrl;
        if (max == 0) {
            ctrl = HashTableMath.EMPTY_METADATA;
        } else {
            // Room for the slots, the sentinel and 7 copied bytes: capacity 15 needs 23 bytes and
            // gets 3 words.
            ctrl = new long[(max + 15 & ~7) >> 3];
            ArrayUtils.fillEmpty(ctrl);
        }
        this.metadata = ctrl;
        int i = max >> 3;
        long value = ctrl[i];
        long bitValue = 255L << ((max & 7) << 3);
        ctrl[i] = value & ~bitValue | bitValue;
        // Counts the entries already in size, so this works mid-growth. keys and values start
        // empty and must be reinserted.
        growthLeft = HashTableMath.maxSizeFor(this.capacity) - size;
        keys = new int[max];
        values = new Object[max];
    }
    
    /**
     * For an existing key the old value is overwritten.
     */
    public final void put(int key, Object element) {
        int index = findOrInsert(key);
        keys[index] = key;
        values[index] = element;
    }
    
    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public final Object remove(int key) {
        int hash = Integer.hashCode(key) * -862048943;
        int partialHashShifted = hash ^ hash << 16;
        int hashSuf = partialHashShifted & 0x7f;
        int probeMask = this.capacity;
        int hashPos = partialHashShifted >>> 7 & probeMask;
        int hashStep = 0;
        while (true) {
            long[] metadata = this.metadata;
            int groupIndex = hashPos >> 3;
            int bitOffset = (hashPos & 7) << 3;
            long low = metadata[groupIndex] >>> bitOffset;
            long group = metadata[groupIndex + 1] << 64 - bitOffset & -(long) bitOffset >> 63 | low;
            long match = hashSuf * 72340172838076673L ^ group;
            long bitMask = ~match & match - 72340172838076673L & 0x8080808080808080L;
            while (true) {
                int index;
                if (bitMask != 0L) {
                    index = (Long.numberOfTrailingZeros(bitMask) >> 3) + hashPos & probeMask;
                    if (keys[index] != key) {
                        bitMask &= bitMask - 1L;
                        continue;
                    }
                } else {
                    // An empty byte ends the chain, so the key is absent.
                    if ((group & ~group << 6 & 0x8080808080808080L) == 0L) {
                        hashStep += 8;
                        hashPos = hashPos + hashStep & probeMask;
                        break;
                    }
                    index = -1;
                }
                if (index >= 0) {
                    // The slot is marked 254, not 128, so keys further along the same chain stay
                    // reachable. growthLeft is not given back.
                    size--;
                    long[] ctrl = this.metadata;
                    int capacity = this.capacity;
                    int wordIndex = index >> 3;
                    int shift = (index & 7) << 3;
                    // mark the slot deleted, including its mirrored copy
                    ctrl[(index - 7 & capacity) + (capacity & 7) >> 3] = ctrl[wordIndex] = ctrl[wordIndex] & ~(255L << shift) | 254L << shift;
                    Object[] values = this.values;
                    Object value = values[index];
                    values[index] = null;
                    return value;
                }
                return null;
            }
        }
    }
}
