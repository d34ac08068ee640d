/*
 * Renders a labelled single-line outlined text input for the design system, with an optional
 * message line beneath it. The caller owns the text: each keystroke goes to onValueChange, and the
 * field shows only what comes back as value. A non-null error both turns on the field's error
 * styling and replaces any helper text below it.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation

@Composable
fun WeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    helper: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    fieldContentDescription: String? = null,
) {
    // The caller's modifier is applied to the outer column and then widened to full width, so the
    // label, field and message share one width.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = WarmEditorialTypography.label,
        )
        Spacer(Modifier.height(WarmEditorialSpacing.space1))
        // The label is a separate Text above the field rather than the field's own label slot, so
        // it stays outside the outline.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = WarmEditorialMinInteractiveSize)
                .semantics(mergeDescendants = false) {
                    // A description is set only when one is given; with null this block adds
                    // nothing, and the field keeps its default semantics.
                    fieldContentDescription?.let { contentDescription = it }
                },
            singleLine = true,
            shape = WarmEditorialShapes.medium,
            textStyle = WarmEditorialTypography.bodyM,
            isError = error != null,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.outline,
                unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                errorBorderColor = MaterialTheme.colorScheme.error,
            ),
        )
        // Error wins over helper: with error "Required" and helper "Use 8+ characters", only
        // "Required" shows, in the error colour. With both null, no message line or top padding is
        // added.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(top = WarmEditorialSpacing.space1),
                color = MaterialTheme.colorScheme.error,
                style = WarmEditorialTypography.bodyS,
            )
        } else if (helper != null) {
            Text(
                helper,
                modifier = Modifier.padding(top = WarmEditorialSpacing.space1),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = WarmEditorialTypography.bodyS,
            )
        }
    }
}
