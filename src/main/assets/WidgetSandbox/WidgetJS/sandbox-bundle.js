// Placeholder for the widget engine's sandbox bundle: the real JS bundle is not in this repository.
