/*
 * Wraps Material 3's OutlinedTextField in the app's colours, shape and text sizes, always full
 * width and on one line. The caller owns the text and receives every edit through onValueChange.
 * Passing visualTransformation lets the same field mask a password.
 */
package com.taldavo.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldavo.ui.addplant.BorderColor
import com.taldavo.ui.addplant.Green
import com.taldavo.ui.addplant.TextPrimary
import com.taldavo.ui.addplant.TextSecondary

/**
 * The app's single-line outlined field, styled like the nursery field of the add-plant form.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    label: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label?.let { { Text(it, color = TextSecondary) } },
        placeholder = { Text(placeholder, color = TextSecondary, fontSize = 15.sp) },
        visualTransformation = visualTransformation,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = Green,
            focusedBorderColor = Green,
            unfocusedBorderColor = BorderColor
        ),
        shape = RoundedCornerShape(10.dp),
        textStyle = TextStyle(color = TextPrimary, fontSize = 16.sp)
    )
}
