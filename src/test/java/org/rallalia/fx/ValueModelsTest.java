/*
 * Exercises the value models without any controls. Each model holds one value and a domain, and a
 * set outside the domain is refused while the old value stays. Blank or out-of-domain state is
 * reported through isValid, isInvalid and the valid and invalid properties.
 */
package org.rallalia.fx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.rallalia.fx.values.domain.Domain;
import org.rallalia.fx.values.model.*;

class ValueModelsTest {

    @Test
    void integerRangeRefusesOutsideAndBlankIsInvalid() {
        var m = IntegerModel.range(1, 10);
        m.set(5);
        // set(11) is ignored silently, while setValue(0) below throws, so the two setters differ
        // on refusal.
        m.set(11);
        assertEquals(5, m.getValue());
        assertThrows(IllegalArgumentException.class, () -> m.setValue(0));
        // null is accepted but makes the model invalid, and getValue then throws
        // InvalidValueException instead of returning null.
        m.setValue(null);
        assertFalse(m.valid().getValue());
        assertTrue(m.invalid().getValue());
        assertThrows(InvalidValueException.class, m::getValue);
        // A nullable range is valid as created.
        assertTrue(IntegerModel.nullableRange(1, 10).isValid());
    }

    @Test
    void longTrySetConvertsAndRefuses() {
        var m = LongModel.of(0, 100);
        // trySet returns whether the converted value was taken; a parse failure and the
        // out-of-range 200 both give false and leave 42.
        assertTrue(m.trySet("42", Long::valueOf));
        assertFalse(m.trySet("x", Long::valueOf));
        assertFalse(m.trySet("200", Long::valueOf));
        assertEquals(42L, m.get());
    }

    @Test
    void doubleRangeRefusesOutsideAndNaN() {
        var m = DoubleModel.range(0, 1);
        m.set(0.5);
        m.set(1.5);
        // NaN is refused like 1.5, so the value stays 0.5.
        m.set(Double.NaN);
        assertEquals(0.5, m.get());
        var n = DoubleModel.nullableRange(0, 1);
        // A nullable double that holds null reads as NaN through get().
        assertTrue(n.isValid() && n.isNull() && Double.isNaN(n.get()));
    }

    @Test
    void stringRegexAndNullability() {
        var m = StringModel.regex("\\d{4}");
        // A regex model is invalid as created, and "12" fails \d{4} as well.
        assertTrue(m.isInvalid());
        m.set("12");
        assertTrue(m.isInvalid());
        m.set("2024");
        assertEquals("2024", m.getValue());
        assertTrue(StringModel.nullable().isValid());
        assertTrue(StringModel.of().isInvalid());
    }

    @Test
    void booleanAndChoiceKeepToTheirDomain() {
        var b = BooleanModel.of(true, Domain.of(true));
        b.set(false);
        assertTrue(b.get());
        var c = ChoiceModel.of("a", "b");
        // A value outside the listed choices is refused, and the first choice is the starting
        // value.
        c.set("c");
        assertEquals("a", c.getValue());
        c.set("b");
        assertEquals("b", c.getValue());
        assertTrue(ObjectModel.of().isInvalid());
        assertTrue(ObjectModel.nullable().isValid());
    }

    @Test
    void domainChangeInvalidatesAndListenersSeeTheModel() {
        var m = IntegerModel.of(5);
        var seen = new ArrayList<Object>();
        // The listener's first argument is the model itself.
        m.addListener((obs, o, n) -> seen.add(obs));
        m.set(6);
        assertSame(m, seen.getFirst());
        // Narrowing the domain keeps the value 6 but makes it invalid, while creating a model
        // whose initial value is outside its domain throws.
        m.setDomain(Domain.bounded(7, 9));
        assertTrue(m.isInvalid());
        assertThrows(IllegalArgumentException.class, () -> IntegerModel.of(1, Domain.bounded(2, 3)));
    }
}
