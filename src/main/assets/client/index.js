// Shows the section (or, for the map, the surface) that the app asked for.
var query = new URLSearchParams(location.search);
document.getElementById('section').textContent =
  query.get('section') || query.get('surface') || 'messages';
