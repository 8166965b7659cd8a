/*
 * Builds JavaFX controls and panes through the fluent builders. It checks that style classes, grid
 * positions, prompts and handlers land on the built nodes. It also checks that fields bound to
 * value models pass text into the model only when the model's domain accepts it. Each body runs on
 * the FX thread through Fx.run, which rethrows any assertion error raised there.
 */
package org.rallalia.fx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.rallalia.fx.builders.Panes;
import org.rallalia.fx.builders.control.*;
import org.rallalia.fx.values.domain.Domain;
import org.rallalia.fx.values.model.*;

class BuildersTest {

	/**
	 * Bound fields and boxes mark refused input with the "invalid" CSS pseudo-class, which this
	 * reads.
	 */
	private static boolean invalid(Node node) {
		return node.getPseudoClassStates().contains(PseudoClass.getPseudoClass("invalid"));
	}

	@Test
	void buildsConfiguredForm() throws Throwable {
		Fx.run(() -> {
			var clicked = new AtomicBoolean();
			var field = new TextFieldBuilder("name").promptText("Name").build();
			var ok = new ButtonBuilder().text("OK").onAction(e -> clicked.set(true)).build();
			// Panes.grid().row puts the label in column 0 and the node in column 1, as the asserts
			// below check.
			VBox form = Panes.vbox("form").prefWidth(200).nodes(Panes.grid().row("Name", field), ok);

			assertEquals(200, form.getPrefWidth());
			assertTrue(form.getStyleClass().contains("form") && field.getStyleClass().contains("name"));
			var grid = (GridPane) form.getChildren().getFirst();
			assertEquals("Name", ((Label) grid.getChildren().get(0)).getText());
			assertEquals(1, GridPane.getColumnIndex(field));
			assertEquals("Name", field.getPromptText());
			ok.fire();
			assertTrue(clicked.get());
		});
	}

	@Test
	void textFieldUpdatesModelAndRefusesInvalidText() throws Throwable {
		Fx.run(() -> {
			var model = IntegerModel.range(1, 10);
			// model(...) returns the field itself, and the field starts with the model's current
			// value: a range of 1 to 10 starts at 1.
			var field = new TextFieldBuilder().model(model);
			assertEquals("1", field.getText());
			field.setText("7");
			assertEquals(7, model.getValue());
			// Neither "x" nor 70, above the bound of 10, reaches the model, which keeps 7 while
			// the field is flagged invalid.
			field.setText("x");
			field.setText("70");
			assertEquals(7, model.getValue());
			assertTrue(invalid(field));
			// Blank text makes the model itself invalid, unlike the refused values above, which
			// left it at 7.
			field.setText("");
			assertTrue(model.isInvalid() && invalid(field));
			// Setting the model writes back into the field and clears the pseudo-class.
			model.set(3);
			assertEquals("3", field.getText());
			assertFalse(invalid(field));
		});
	}

	@Test
	void blankTextOutsideNullableDomainBecomesNull() throws Throwable {
		Fx.run(() -> {
			var model = StringModel.of(Domain.regex("\\d+").nullable());
			var field = new TextFieldBuilder().model(model);
			field.setText("12");
			assertEquals("12", model.getValue());
			// A blank string fails \d+, and because the domain is nullable the model takes null
			// instead of turning invalid.
			field.setText(" ");
			assertNull(model.getValue());
		});
	}

	@Test
	void checkBoxRevertsRefusedSelection() throws Throwable {
		Fx.run(() -> {
			// The domain allows only false, so selecting the box is reverted.
			var box = new CheckBoxBuilder().model(BooleanModel.of(false, Domain.of(false)));
			box.setSelected(true);
			assertFalse(box.isSelected());
		});
	}

	@Test
	void readmeExample() throws Throwable {
		Fx.run(() -> {
			StringModel name = StringModel.regex("\\p{L}+( \\p{L}+)*");
			IntegerModel age = IntegerModel.range(0, 150);
			BooleanModel subscribed = BooleanModel.of();

			GridPane form = Panes.grid("form")
				.gaps(8, 4)
				.row("Name", new TextFieldBuilder().promptText("Full name").model(name))
				.row("Age", new TextFieldBuilder().model(age))
				.row("", new CheckBoxBuilder().text("Subscribe").model(subscribed))
				.build();

			Button save = new ButtonBuilder("primary").text("Save")
				.onAction(e -> System.out.println(name.getValue() + ", " + age.get()))
				.build();
			// The valid() properties are the binding's dependencies, so the disabled state is
			// recomputed whenever either model changes validity.
			save.disableProperty().bind(Bindings.createBooleanBinding(
				() -> name.isInvalid() || age.isInvalid(), name.valid(), age.valid()));

			VBox page = Panes.vbox("page").nodes(form, save);

			// The empty name fails the regex, while age starts at 0, inside 0 to 150. Child 1
			// below is the name field, because row 0 puts the "Name" label at child 0.
			assertTrue(save.isDisable());
			((TextField) form.getChildren().get(1)).setText("Ada Lovelace");
			assertEquals("Ada Lovelace", name.getValue());
			assertFalse(save.isDisable());
			assertEquals(2, page.getChildren().size());
		});
	}
}
